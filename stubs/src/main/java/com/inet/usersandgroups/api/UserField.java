/*
 * Stand-in for the host framework's UserField: a field of a user account.
 */
package com.inet.usersandgroups.api;

import com.inet.search.SearchTag;

/**
 * A field of a user account.
 * @param <T> the type of the value
 */
public abstract class UserField<T> extends Field<T> {

    /**
     * @param key the key
     * @param defaultValue the default value
     */
    public UserField( String key, T defaultValue ) {
        super( key, defaultValue );
    }

    /**
     * @param searchTag the search tag that gives the key
     * @param defaultValue the default value
     */
    public UserField( SearchTag searchTag, T defaultValue ) {
        super( searchTag, defaultValue );
    }
}
