package srv.controller;

import com.inet.helpdesk.usersandgroups.HDUsersAndGroups;
import com.inet.usersandgroups.api.groups.UserGroupEventListener;
import com.inet.usersandgroups.api.groups.UserGroupInfo;

import srv.ServerUtilities;

/**
 * Keeps the open-order list of the desktop clients (the {@link OpenOrderController}) up to date with the resources:
 * the list shows the resource of each ticket, so each change of a resource group gives the list a new version, and
 * the clients read it anew. Changes of other groups are ignored.
 */
public class ResourceDataReloaderForOOC implements UserGroupEventListener {
    private static void reload(UserGroupInfo groupInfo) {
        if (groupInfo != null && groupInfo.getType() == HDUsersAndGroups.RESOURCE) {
            ServerUtilities.getOpenOrderController().init();
        }
    }

    @Override
    public void groupCreated(UserGroupInfo groupInfo) {
        reload(groupInfo);
    }

    @Override
    public void groupRenamed(String previousGroupName, UserGroupInfo groupInfo) {
        reload(groupInfo);
    }

    @Override
    public void groupParentChanged(UserGroupInfo groupInfo) {
        reload(groupInfo);
    }

    @Override
    public void groupDataUpdated(UserGroupInfo groupInfo) {
        reload(groupInfo);
    }

    @Override
    public void groupMembersUpdated(UserGroupInfo groupInfo) {
        reload(groupInfo);
    }

    @Override
    public void groupDeleted(UserGroupInfo groupInfo) {
        reload(groupInfo);
    }

    @Override
    public void groupDeactivated(UserGroupInfo groupInfo) {
        reload(groupInfo);
    }
}
