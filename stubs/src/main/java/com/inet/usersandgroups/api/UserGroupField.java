/*
 * Stand-in for the host framework's UserGroupField: a field of a user group.
 */
package com.inet.usersandgroups.api;

import com.inet.search.SearchTag;

/**
 * A field of a user group.
 * @param <T> the type of the value
 */
public abstract class UserGroupField<T> extends Field<T> {

    /**
     * @param key the key
     * @param defaultValue the default value
     */
    public UserGroupField( String key, T defaultValue ) {
        super( key, defaultValue );
    }

    /**
     * @param searchTag the search tag that gives the key
     * @param defaultValue the default value
     */
    public UserGroupField( SearchTag searchTag, T defaultValue ) {
        super( searchTag, defaultValue );
    }
}
