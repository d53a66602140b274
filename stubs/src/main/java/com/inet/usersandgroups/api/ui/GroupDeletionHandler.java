/*
 * Stand-in for the host framework's GroupDeletionHandler: told before the user manager deletes a
 * group, with what the user chose in the deletion dialog.
 */
package com.inet.usersandgroups.api.ui;

import java.util.Map;

import com.inet.usersandgroups.api.groups.UserGroupInfo;

/**
 * Acts before a group is deleted.
 */
public interface GroupDeletionHandler {

    /**
     * @param group the group that is about to be deleted
     * @param options the values the user chose in the deletion dialog, by field key
     */
    void beforeGroupDeleted( UserGroupInfo group, Map<String, String> options );
}
