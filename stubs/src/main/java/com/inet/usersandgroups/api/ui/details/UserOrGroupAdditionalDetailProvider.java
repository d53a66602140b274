/*
 * Stand-in for the host framework's UserOrGroupAdditionalDetailProvider: further lines the user
 * manager shows in the details of a user or group.
 */
package com.inet.usersandgroups.api.ui.details;

import java.util.Map;

import com.inet.usersandgroups.api.groups.UserGroupInfo;
import com.inet.usersandgroups.api.user.UserAccount;

/**
 * Gives further details of users and groups.
 */
public interface UserOrGroupAdditionalDetailProvider {

    /**
     * @param account the user
     * @return the details, text by label, in the order shown
     */
    Map<String, String> getUserDetails( UserAccount account );

    /**
     * @param group the group
     * @return the details, text by label, in the order shown
     */
    Map<String, String> getGroupDetails( UserGroupInfo group );
}
