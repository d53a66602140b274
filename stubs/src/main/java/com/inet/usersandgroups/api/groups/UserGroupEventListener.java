/*
 * Stand-in for the host framework's UserGroupEventListener: told about the changes of user groups.
 */
package com.inet.usersandgroups.api.groups;

/**
 * Listens to changes of user groups. Every method does nothing by default.
 */
public interface UserGroupEventListener {

    /**
     * @param groupInfo the new group
     */
    default void groupCreated( UserGroupInfo groupInfo ) {
    }

    /**
     * @param previousGroupName the former name
     * @param groupInfo the renamed group
     */
    default void groupRenamed( String previousGroupName, UserGroupInfo groupInfo ) {
    }

    /**
     * @param groupInfo the group with its new parent
     */
    default void groupParentChanged( UserGroupInfo groupInfo ) {
    }

    /**
     * @param groupInfo the group with its new field values
     */
    default void groupDataUpdated( UserGroupInfo groupInfo ) {
    }

    /**
     * @param groupInfo the group with its new members
     */
    default void groupMembersUpdated( UserGroupInfo groupInfo ) {
    }

    /**
     * @param groupInfo the deleted group
     */
    default void groupDeleted( UserGroupInfo groupInfo ) {
    }

    /**
     * @param groupInfo the deactivated group
     */
    default void groupDeactivated( UserGroupInfo groupInfo ) {
    }
}
