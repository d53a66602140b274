/*
 * Stand-in for the host framework's SearchTagActive: the search tag "active" of the user accounts,
 * whose value tells whether an account is active.
 */
package com.inet.usersandgroups.user.search;

import com.inet.search.SearchDataType;
import com.inet.search.SearchTag;
import com.inet.usersandgroups.api.user.UserManager;

/**
 * The search tag of the state of user accounts.
 */
public class SearchTagActive extends SearchTag {

    /**
     * Creates the tag.
     */
    public SearchTagActive() {
        super( UserManager.TAG_ACTIVE, SearchDataType.ID, false, 0 );
    }

    /**
     * @param active whether an account is active
     * @return the value of the tag for that state
     */
    public static String valueAsString( boolean active ) {
        return Boolean.toString( active );
    }
}
