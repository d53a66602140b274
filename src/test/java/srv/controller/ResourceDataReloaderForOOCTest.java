/*
 * Checks that a reloader registered as a listener on the shared group manager raises
 * OpenOrderController's version once for each change to a resource group and leaves it alone for
 * other group types. The test reads the version first and compares against it, so it does not
 * depend on the version's starting value. Registration and unregistration bracket the checks
 * because the manager is a process-wide singleton.
 */
package srv.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import com.inet.helpdesk.usersandgroups.HDUsersAndGroups;
import com.inet.usersandgroups.api.groups.GroupType;
import com.inet.usersandgroups.api.groups.MutableUserGroupData;
import com.inet.usersandgroups.api.groups.UserGroupInfo;
import com.inet.usersandgroups.api.groups.UserGroupManager;

/**
 * A change of a resource gives the open-order list of the desktop clients a new version; a change of another group
 * does not.
 */
class ResourceDataReloaderForOOCTest {

    @Test
    void resourceChangesRenewTheOpenOrderList() {
        UserGroupManager manager = UserGroupManager.getInstance();
        ResourceDataReloaderForOOC reloader = new ResourceDataReloaderForOOC();
        manager.registerListener( reloader );
        try {
            int version = OpenOrderController.getCurrentVersion();
            UserGroupInfo resource = manager.createGroup( HDUsersAndGroups.RESOURCE, "Second level", null, new MutableUserGroupData(), List.of() );
            manager.renameGroup( resource.getID(), "2nd level" );
            // Creating and then renaming the resource count as two changes.
            assertEquals( version + 2, OpenOrderController.getCurrentVersion() );

            UserGroupInfo other = manager.createGroup( new GroupType( "department" ), "Staff", null, new MutableUserGroupData(), List.of() );
            manager.deleteGroup( other.getID() );
            // A department group's create and delete add nothing, so the version is still two
            // above the start.
            assertEquals( version + 2, OpenOrderController.getCurrentVersion() );
            manager.deleteGroup( resource.getID() );
            assertEquals( version + 3, OpenOrderController.getCurrentVersion() );
        } finally {
            // Unregistering in finally stops this reloader from reacting to group changes made by
            // later tests.
            manager.unregisterListener( reloader );
        }
    }
}
