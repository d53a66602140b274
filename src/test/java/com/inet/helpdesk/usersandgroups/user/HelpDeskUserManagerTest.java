/*
 * Tests the user manager built by HelpDeskUserManagerFactory. Each test gets its own database, the
 * user fields and the factory. tearDown removes them in reverse order and closes the database.
 * connected() fetches the manager and calls connectionCreated so it works against the database.
 * The tests follow tblUser rows through create, update, deactivate and delete. They also check
 * refusals under a licence without named users, user IDs given by the database, locked accounts,
 * and the master account signing in before connection. The last test replaces the factory to act
 * as a restart and puts the original back in finally.
 */
package com.inet.helpdesk.usersandgroups.user;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.inet.helpdesk.TestDatabase;
import com.inet.helpdesk.core.data.ConnectionCreationListener;
import com.inet.helpdesk.usersandgroups.HDFieldDisplayNameProvider;
import com.inet.helpdesk.usersandgroups.HDUsersAndGroups;
import com.inet.plugin.ServerPluginManager;
import com.inet.usersandgroups.UsersAndGroups;
import com.inet.usersandgroups.api.UserField;
import com.inet.usersandgroups.api.UserManagerFactory;
import com.inet.usersandgroups.api.user.MutableUserData;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserAccountType;
import com.inet.usersandgroups.api.user.UserManager;

import srv.controller.UserVersionManager;

/**
 * The user manager as the plug-in's factory builds it keeps the accounts in MariaDB, refuses what
 * the named user licence does not allow and signs in the master account before the database exists.
 */
class HelpDeskUserManagerTest {

    /**
     * Set anew before each test, because setUp creates a fresh database per test method.
     */
    private TestDatabase             db;

    /**
     * This instance is registered in setUp and unregistered in tearDown. Unregistering needs the
     * same object.
     */
    private final UserManagerFactory factory = new HelpDeskUserManagerFactory();

    @BeforeEach
    void setUp() throws SQLException {
        db = TestDatabase.create( "hd_test_us_mgr" );
        HDUsersAndGroups.getUserFieldsForRegistration().forEach( field -> ServerPluginManager.getInstance().register( UserField.class, field ) );
        ServerPluginManager.getInstance().register( UserManagerFactory.class, factory );
    }

    @AfterEach
    void tearDown() throws SQLException {
        ServerPluginManager.getInstance().unregister( UserManagerFactory.class, factory );
        HDUsersAndGroups.getUserFieldsForRegistration().forEach( field -> ServerPluginManager.getInstance().unregister( UserField.class, field ) );
        db.close();
    }

    /** As the plug-in's connection listener tells the manager. */
    private static UserManager connected() {
        // The cast fails if the manager is not a ConnectionCreationListener. Without
        // connectionCreated the manager does not read or write tblUser.
        UserManager manager = UserManager.getInstance();
        ( (ConnectionCreationListener)manager ).connectionCreated();
        return manager;
    }

    private static MutableUserData data( UserField<String> field, String value ) {
        MutableUserData data = new MutableUserData();
        data.put( field, value );
        return data;
    }

    @Test
    void accountRowsFollowCreationUpdateDeactivationAndDeletion() throws SQLException {
        UserManager manager = connected();
        // An Administrator account is used because, as the licence test shows, a Standard account
        // is refused.
        UserAccount account = manager.createUserAccount( UserAccountType.Administrator, data( HDUsersAndGroups.FIELD_ROOM, "A1" ) );
        assertNotNull( HDUsersAndGroups.getUserID( account ) );
        // The new row holds the room A1 and geloescht 0.
        assertEquals( "A1;0", query( "SELECT Zimmer, geloescht FROM tblUser" ) );
        assertNotNull( manager.getUserAccount( account.getID() ).getValue( UsersAndGroups.FIELD_NOTIFICATIONSETTINGS ) );

        // An update must raise the user version number above the value read before it.
        int version = UserVersionManager.getInstance().getCurrentUserVersion();
        manager.updateUserData( account.getID(), data( HDUsersAndGroups.FIELD_ROOM, "B2" ) );
        assertTrue( UserVersionManager.getInstance().getCurrentUserVersion() > version );
        // Deactivation sets geloescht to 1 and keeps the row, now with room B2, and the account
        // reads back as inactive.
        manager.setUserAccountInactive( account.getID() );
        assertEquals( "B2;1", query( "SELECT Zimmer, geloescht FROM tblUser" ) );
        assertFalse( manager.getUserAccount( account.getID() ).isActive() );

        manager.deleteUserAccount( account.getID() );
        // Deletion removes the user row and all of its rows in tblUserValues.
        assertEquals( "0;0", query( "SELECT (SELECT COUNT(*) FROM tblUser), (SELECT COUNT(*) FROM tblUserValues)" ) );

        // The administrator account cannot be deleted. The message comes from
        // HDFieldDisplayNameProvider.MSG.
        IllegalArgumentException refused = assertThrows( IllegalArgumentException.class,
                                                         () -> manager.deleteUserAccount( HelpDeskUserManager.ADMIN_ACCOUNT_ID ) );
        assertEquals( HDFieldDisplayNameProvider.MSG.getMsg( "forbiddenaccountdeletion.administrator" ), refused.getMessage() );
    }

    @Test
    void licenceWithoutNamedUsersRefusesNewAndReactivatedUsers() throws SQLException {
        UserManager manager = connected();
        // Creating a Standard account fails before anything is written, so tblUser stays empty.
        IllegalStateException refused = assertThrows( IllegalStateException.class,
                                                      () -> manager.createUserAccount( UserAccountType.Standard, new MutableUserData() ) );
        assertEquals( HelpDeskUserManager.MSG.getMsg( "error.maxusers.exceeded.newuser" ), refused.getMessage() );
        assertEquals( "0", query( "SELECT COUNT(*) FROM tblUser" ) );

        // Administrator accounts can still be created, but reactivating one after deactivation is
        // refused with the reactivation message.
        UserAccount admin = manager.createUserAccount( UserAccountType.Administrator, new MutableUserData() );
        manager.setUserAccountInactive( admin.getID() );
        refused = assertThrows( IllegalStateException.class, () -> manager.setUserAccountActive( admin.getID() ) );
        assertEquals( HelpDeskUserManager.MSG.getMsg( "error.maxusers.exceeded.reactivate" ), refused.getMessage() );
    }

    @Test
    void userIdIsGivenByTheDatabaseAndLockedAccountsStay() {
        UserManager manager = connected();
        MutableUserData withID = new MutableUserData();
        // A preset numeric user ID is refused both on creation and on update, since the database
        // assigns it.
        withID.put( HDUsersAndGroups.FIELD_USER_ID, 7 );
        assertThrows( IllegalArgumentException.class, () -> manager.createUserAccount( UserAccountType.Administrator, withID ) );
        // A locked account cannot be deleted. The message ends with the lock reason HTML-escaped,
        // so "<1>" becomes "&lt;1&gt;", and the account is still there afterwards.
        UserAccount locked = manager.createUserAccount( UserAccountType.Administrator, data( UsersAndGroups.FIELD_USER_LOCKED, "audit <1>" ) );
        assertThrows( IllegalArgumentException.class, () -> manager.updateUserData( locked.getID(), withID ) );
        IllegalArgumentException refused = assertThrows( IllegalArgumentException.class, () -> manager.deleteUserAccount( locked.getID() ) );
        assertTrue( refused.getMessage().endsWith( "audit &lt;1&gt;" ) );
        assertNotNull( manager.getUserAccount( locked.getID() ) );
    }

    @Test
    void masterSignsInBeforeTheDatabaseAndAccountsAreReadWhenItComes() {
        // Stored in the database through the connected manager of the first factory.
        UserAccount stored = connected().createUserAccount( UserAccountType.Administrator, data( UsersAndGroups.FIELD_LASTNAME, "Stored" ) );
        // A new factory instance acts as a restart: its manager has not been connected yet.
        ServerPluginManager.getInstance().unregister( UserManagerFactory.class, factory );
        UserManagerFactory restarted = new HelpDeskUserManagerFactory();
        ServerPluginManager.getInstance().register( UserManagerFactory.class, restarted );
        try {
            UserManager manager = UserManager.getInstance();
            // Before connection, master/Master signs in as the administrator account with
            // MASTER_ACCOUNT_ID. Its data can be updated, but stored accounts are not visible yet.
            UserAccount master = manager.findActiveUserAccount( "master", "Master" );
            assertEquals( UserManager.MASTER_ACCOUNT_ID, master.getID() );
            assertEquals( UserAccountType.Administrator, master.getAccountType() );
            manager.updateUserData( UserManager.MASTER_ACCOUNT_ID, data( HDUsersAndGroups.FIELD_ROOM, "Boss" ) );
            assertEquals( "Boss", manager.getUserAccount( UserManager.MASTER_ACCOUNT_ID ).getValue( HDUsersAndGroups.FIELD_ROOM ) );
            assertNull( manager.getUserAccount( stored.getID() ) );

            ( (ConnectionCreationListener)manager ).connectionCreated();
            // After connectionCreated the stored account is readable and searchable by its last
            // name in lower case, and master/Master no longer signs in.
            assertEquals( "Stored", manager.getUserAccount( stored.getID() ).getValue( UsersAndGroups.FIELD_LASTNAME ) );
            assertEquals( List.of( stored.getID() ), manager.search( "stored", List.of(), List.of(), 10, null ).getEntries().stream()
                                                            .map( e -> e.getId() ).toList() );
            assertNull( manager.findActiveUserAccount( "master", "Master" ) );
        } finally {
            // The original factory is registered again so that tearDown can unregister the same
            // instance.
            ServerPluginManager.getInstance().unregister( UserManagerFactory.class, restarted );
            ServerPluginManager.getInstance().register( UserManagerFactory.class, factory );
        }
    }

    /**
     * Joins all columns of all rows with ";", for example one row with Zimmer A1 and geloescht 0
     * gives "A1;0".
     */
    private String query( String sql ) throws SQLException {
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
