/*
 * Covers resources: groups of the resource type that the HelpDesk group manager stores in
 * tblRessourcen and tblRessourcenUser, and the checks built on them. The class creates one test
 * database, then registers the user and group fields and a database-backed user manager.
 * connectedGroupManager swaps in a group manager factory and connects its manager to the database.
 * That must happen before any group call. The single test creates a resource with a member and a
 * child resource, and checks the stored rows, the access and permission helpers, and a reload
 * through a fresh manager. It then deletes the child and checks the ticket it held. execute and
 * query open their own connections to check rows directly.
 */
package com.inet.helpdesk.usersandgroups;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.inet.helpdesk.TestDatabase;
import com.inet.helpdesk.core.data.ConnectionCreationListener;
import com.inet.helpdesk.core.permissions.HdPermissions;
import com.inet.helpdesk.usersandgroups.groups.HelpDeskUserGroupManagerFactory;
import com.inet.helpdesk.usersandgroups.groups.IHelpDeskUserGroupManager;
import com.inet.helpdesk.usersandgroups.ui.ResourceGroupDeletionHandler;
import com.inet.permissions.Permission;
import com.inet.permissions.SystemPermissionChecker;
import com.inet.usersandgroups.api.groups.MutableUserGroupData;
import com.inet.usersandgroups.api.groups.UserGroupEventListener;
import com.inet.usersandgroups.api.groups.UserGroupInfo;
import com.inet.usersandgroups.api.groups.UserGroupManager;
import com.inet.usersandgroups.api.UserGroupManagerFactory;
import com.inet.usersandgroups.api.ui.GroupDeletionHandler;
import com.inet.usersandgroups.api.user.MutableUserData;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserAccountType;
import com.inet.usersandgroups.api.user.UserManager;

/**
 * Resources are user groups kept in tblRessourcen and tblRessourcenUser by the group manager of the
 * plug-in's factory; their members have read and write access and the permissions of the resource.
 */
class ResourcesTest {

    /**
     * Shared by the static setup, teardown and SQL helpers; created once for the class and closed
     * in tearDown.
     */
    private static TestDatabase db;

    /**
     * The database is created before the registrations, because the database-backed user manager
     * looks up the registered ConnectionFactory while it is built.
     */
    @BeforeAll
    static void setUp() throws SQLException {
        db = TestDatabase.create( "hd_test_us_res" );
        UsersTestSetup.registerFields();
        UsersTestSetup.registerUserManagerOverDatabase();
    }

    /**
     * unregisterAll also removes what the test itself registers through UsersTestSetup, including
     * the group manager factory, the deletion handler and the event listener.
     */
    @AfterAll
    static void tearDown() throws SQLException {
        UsersTestSetup.unregisterAll();
        db.close();
    }

    /**
     * The old factory is unregistered first so that UserGroupManager.getInstance resolves to the
     * new one. On the first call nothing is recorded, so nothing is removed. The cast fails with a
     * ClassCastException if the manager is not a ConnectionCreationListener. connectionCreated
     * makes the manager read the resources already stored.
     */
    private static UserGroupManager connectedGroupManager( UserGroupManagerFactory factory ) {
        UsersTestSetup.unregister( UserGroupManagerFactory.class );
        UsersTestSetup.register( UserGroupManagerFactory.class, factory );
        UserGroupManager manager = UserGroupManager.getInstance();
        ( (ConnectionCreationListener)manager ).connectionCreated();
        return manager;
    }

    @Test
    void resourceWithMemberIsStoredAndGivesAccessAndPermissions() throws SQLException {
        UserGroupManager groups = connectedGroupManager( new HelpDeskUserGroupManagerFactory() );
        MutableUserData data = new MutableUserData();
        data.put( HDUsersAndGroups.FIELD_ROOM, "R1" );
        UserAccount member = UserManager.getInstance().createUserAccount( UserAccountType.Standard, data );
        UserAccount other = UserManager.getInstance().createUserAccount( UserAccountType.Standard, new MutableUserData() );

        MutableUserGroupData resourceData = new MutableUserGroupData();
        resourceData.put( HDUsersAndGroups.RES_FIELD_EMAIL, "support@example.com" );
        resourceData.put( HDUsersAndGroups.RES_FIELD_SETTINGS, 1 );
        // A null parent makes Support a top-level resource. The member list is given as user
        // account IDs, not numeric HelpDesk user IDs.
        UserGroupInfo support = groups.createGroup( HDUsersAndGroups.RESOURCE, "Support", null, resourceData, List.of( member.getID() ) );
        // Level 2 gets Support as parent, no extra data and no members. Its access for the member
        // comes only from the parent.
        UserGroupInfo level2 = groups.createGroup( HDUsersAndGroups.RESOURCE, "Level 2", support.getID(), null, List.of() );
        groups.setGroupPermissions( support.getID(), Set.of( HdPermissions.TICKET_RESOURCES_READ ) );

        // Group IDs and numeric ResIDs are mapped both ways: getResource and the manager's
        // getUserGroupInfoForResourceId both turn the ResID back into the same group.
        int resID = HDUsersAndGroups.getResourceId( support.getID() );
        assertEquals( support, HDUsersAndGroups.getResource( resID ) );
        assertEquals( support, ( (IHelpDeskUserGroupManager)groups ).getUserGroupInfoForResourceId( resID ) );
        // The child stores its parent as the numeric ResID in RES_FIELD_PARENT_ID, while the
        // group's getParentID (checked after the reload) gives the group ID.
        assertEquals( Integer.valueOf( resID ), HDUsersAndGroups.getResource( HDUsersAndGroups.getResourceId( level2.getID() ) )
                                                                .getValue( HDUsersAndGroups.RES_FIELD_PARENT_ID ) );
        // The join yields one row per membership. Only Support has a member, so the result is a
        // single row: name, email, the settings value 1 in the Rechte column and the member's
        // numeric user ID.
        assertEquals( "Support;support@example.com;1;" + HDUsersAndGroups.getUserID( member ),
                      query( "SELECT r.ResBezeichnung, r.Email, r.Rechte, ru.UsrID FROM tblRessourcen r JOIN tblRessourcenUser ru ON r.ResID = ru.ResID" ) );

        assertTrue( HDUsersAndGroups.isSupporter( member ) );
        assertFalse( HDUsersAndGroups.isSupporter( other ) );
        // Write access holds only in the resource the user belongs to. Read access extends to its
        // child Level 2, and a non-member has no access at all.
        assertTrue( HDUsersAndGroups.hasWritePermissionInResource( member.getID(), support ) );
        assertFalse( HDUsersAndGroups.hasWritePermissionInResource( member.getID(), level2 ) );
        assertTrue( HDUsersAndGroups.hasReadPermissionInResource( member.getID(), level2 ) );
        assertFalse( HDUsersAndGroups.hasAccessInResource( other.getID(), support ) );
        // The permission was granted to the group, not to the user, so only the member gets it.
        Permission[] read = { HdPermissions.TICKET_RESOURCES_READ };
        assertTrue( SystemPermissionChecker.hasAnyPermission( member, read ) );
        assertFalse( SystemPermissionChecker.hasAnyPermission( other, read ) );

        // a new manager reads the resources back from the database
        UserGroupManager reloaded = connectedGroupManager( new HelpDeskUserGroupManagerFactory() );
        // Being a different instance shows that members, permissions, email and parent below come
        // from the database, not from the first manager's memory.
        assertNotSame( groups, reloaded );
        UserGroupInfo read1 = reloaded.getGroup( support.getID() );
        assertEquals( Set.of( member.getID() ), read1.getMemberIDs() );
        assertEquals( Set.of( HdPermissions.TICKET_RESOURCES_READ ), read1.getPermissions() );
        assertEquals( "support@example.com", read1.getValue( HDUsersAndGroups.RES_FIELD_EMAIL ) );
        assertEquals( support.getID(), reloaded.getGroup( level2.getID() ).getParentID() );

        // the tickets of a deleted resource lose it, as the deletion handler the plug-in registers clears it
        int level2ID = HDUsersAndGroups.getResourceId( level2.getID() );
        // The ticket row refers to its bundle by BunID 41 and to Level 2 by ResID. The later check
        // reads its ResID back.
        execute( "INSERT INTO tblBuendel (BunID, Status, LastModified) VALUES (41, 100, NOW())",
                 "INSERT INTO tblAuftraege (AufID, BunID, ResID, AnfrageDatum, Bemerkung, KlaID, ItiID, PriID, DerBetreff) VALUES (41, 41, " + level2ID
                     + ", NOW(), '', 0, 0, 0, 'Printer')" );
        // Both extensions are registered through UsersTestSetup after the reload, so the reloaded
        // manager's deletion is what reaches them and tearDown removes them.
        UsersTestSetup.register( GroupDeletionHandler.class, new ResourceGroupDeletionHandler() );
        List<String> deleted = new ArrayList<>();
        UsersTestSetup.register( UserGroupEventListener.class, new UserGroupEventListener() {
            @Override
            public void groupDeleted( UserGroupInfo groupInfo ) {
                deleted.add( groupInfo.getName() );
            }
        } );
        reloaded.deleteGroup( level2.getID() );
        assertEquals( List.of( "Level 2" ), deleted, "a listener registered in the plug-in manager is told" );
        // Only Support is left after Level 2 is deleted.
        assertEquals( "1", query( "SELECT COUNT(*) FROM tblRessourcen" ) );
        // ResultSet.getString returns null for SQL NULL, and StringBuilder.append appends that as
        // the text "null".
        assertEquals( "null", query( "SELECT ResID FROM tblAuftraege WHERE AufID = 41" ) );
    }

    /**
     * All statements run in order on one Statement and one connection. The first SQLException
     * stops the loop, so later statements do not run.
     */
    private static void execute( String... sqls ) throws SQLException {
        try( Connection con = db.getFactory().getConnection(); Statement st = con.createStatement() ) {
            for( String sql : sqls ) {
                st.execute( sql );
            }
        }
    }

    /**
     * Joins every column of every row with ";" and uses the same separator between rows. For
     * example, two rows with the columns "a","b" and "c","d" give "a;b;c;d", and an empty result
     * gives "".
     */
    private static String query( String sql ) throws SQLException {
        try( Connection con = db.getFactory().getConnection(); Statement st = con.createStatement(); ResultSet rs = st.executeQuery( sql ) ) {
            StringBuilder sb = new StringBuilder();
            while( rs.next() ) {
                for( int i = 1; i <= rs.getMetaData().getColumnCount(); i++ ) {
                    sb.append( sb.length() > 0 ? ";" : "" ).append( rs.getString( i ) );
                }
            }
            return sb.toString();
        }
    }
}
