/*
 * Stand-in for the host framework's UserOrGroupFilter: a filter the user manager offers above its
 * list of users or of groups.
 */
package com.inet.usersandgroups.api.ui.filter;

import com.inet.id.GUID;
import com.inet.usersandgroups.api.ui.Type;

/**
 * A filter of the list of users or groups.
 */
public interface UserOrGroupFilter {

    /**
     * @return the key of the filter
     */
    String getKey();

    /**
     * @return the name shown, in the thread's client locale
     */
    String getDisplayName();

    /**
     * @return whether the filter applies to the list of users or of groups
     */
    Type getType();

    /**
     * @param id the id of a user or group of the list
     * @return whether it stays in the filtered list
     */
    boolean isIncluded( GUID id );
}
