/*
 * Checks which user GUIDs the user manager's search returns for "hasemail" and the token prefixes
 * supporter, enduser, group and touchedticket. setUp writes three users, two groups, one resource
 * and ticket rows into a fresh test database, reloads the group cache, and registers the HelpDesk
 * user and group fields and both manager factories. It then tells both managers that a connection
 * exists, which the searches rely on. tearDown removes the registrations in reverse order and
 * closes the database. The search helper turns results into a set of GUID strings, so the
 * assertions ignore order.
 */
package com.inet.helpdesk.search.user;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.inet.helpdesk.TestDatabase;
import com.inet.helpdesk.core.data.ConnectionCreationListener;
import com.inet.helpdesk.core.ticketmanager.fields.usergroup.UserGroupVOManager;
import com.inet.helpdesk.usersandgroups.HDUsersAndGroups;
import com.inet.helpdesk.usersandgroups.groups.HelpDeskUserGroupManagerFactory;
import com.inet.helpdesk.usersandgroups.user.HelpDeskUserManagerFactory;
import com.inet.id.GUID;
import com.inet.plugin.ServerPluginManager;
import com.inet.search.SearchResultEntry;
import com.inet.usersandgroups.api.UserField;
import com.inet.usersandgroups.api.UserGroupField;
import com.inet.usersandgroups.api.UserManagerFactory;
import com.inet.usersandgroups.api.groups.UserGroupManager;
import com.inet.usersandgroups.api.UserGroupManagerFactory;
import com.inet.usersandgroups.api.user.UserManager;

/**
 * The user search of the manager as the plug-in's factory builds it understands "hasemail" and the
 * tokens of the HelpDesk's token matchers.
 */
class UserSearchTest {

    /**
     * Fresh GUIDs on each run; index 0, 1 and 2 belong to the rows with UsrID 1, 2 and 3 written
     * in setUp.
     */
    private static final String[]         USERS          = { GUID.generateNew().toString(), GUID.generateNew().toString(),
        GUID.generateNew().toString() };

    private static final UserManagerFactory      USER_FACTORY  = new HelpDeskUserManagerFactory();

    private static final UserGroupManagerFactory GROUP_FACTORY = new HelpDeskUserGroupManagerFactory();

    private static TestDatabase                  db;

    @BeforeAll
    static void setUp() throws SQLException {
        db = TestDatabase.create( "hd_test_us_search" );
        try( Connection con = db.getFactory().getConnection() ) {
            try( PreparedStatement st = con.prepareStatement( "INSERT INTO tblUser (UsrID, UserGUID, AccountType, Email, BgrID, geloescht) VALUES (?, ?, 'Standard', ?, ?, ?)" ) ) {
                // Columns are UsrID, GUID, Email, BgrID, geloescht: user 1 has an email in group
                // 1, user 2 has a null email in group 2, and user 3 has an email in group 1 with
                // geloescht set to 1.
                Object[][] rows = { { 1, USERS[0], "one@example.com", 1, 0 }, { 2, USERS[1], null, 2, 0 }, { 3, USERS[2], "three@example.com", 1, 1 } };
                for( Object[] row : rows ) {
                    for( int i = 0; i < row.length; i++ ) {
                        // JDBC parameters are 1-based, so array index i binds parameter i + 1; the
                        // array order must match the column list of the statement.
                        st.setObject( i + 1, row[i] );
                    }
                    st.executeUpdate();
                }
            }
            try( Statement st = con.createStatement() ) {
                // Group 1 is "Sales", which the group:sales search expects to match users 1 and 3;
                // group 2 is "Service".
                st.execute( "INSERT INTO tblBenutzerGruppe (BgrID, GroupName) VALUES (1, 'Sales'), (2, 'Service')" );
                st.execute( "INSERT INTO tblRessourcen (ResID, GroupGUID, ResBezeichnung) VALUES (1, '" + GUID.generateNew() + "', 'Support')" );
                // Makes user 1 the only member of resource "Support", the single user the
                // supporter searches expect.
                st.execute( "INSERT INTO tblRessourcenUser (ResID, UsrID) VALUES (1, 1)" );
                // Ticket 5 in bundle 5 belongs to user 2, and the next row adds user 1 on the same
                // bundle, so touchedticket:5 expects both.
                st.execute( "INSERT INTO tblAuftraege (AufID, BunID, UsrID) VALUES (5, 5, 2)" );
                st.execute( "INSERT INTO tblRealisierung (ReaID, BunID, UserID) VALUES (1, 5, 1)" );
            }
        }
        // Runs after the inserts so the reload reads the groups just written.
        UserGroupVOManager.getInstance().reloadFromDatabase();
        ServerPluginManager spm = ServerPluginManager.getInstance();
        HDUsersAndGroups.getUserFieldsForRegistration().forEach( field -> spm.register( UserField.class, field ) );
        HDUsersAndGroups.getGroupFieldsForRegistration().forEach( field -> spm.register( UserGroupField.class, field ) );
        // The factories are registered after the fields, in the same order as for the groups.
        spm.register( UserManagerFactory.class, USER_FACTORY );
        spm.register( UserGroupManagerFactory.class, GROUP_FACTORY );
        ( (ConnectionCreationListener)UserManager.getInstance() ).connectionCreated();
        ( (ConnectionCreationListener)UserGroupManager.getInstance() ).connectionCreated();
    }

    @AfterAll
    static void tearDown() throws SQLException {
        ServerPluginManager spm = ServerPluginManager.getInstance();
        // Unregisters in the reverse order of setUp.
        spm.unregister( UserManagerFactory.class, USER_FACTORY );
        spm.unregister( UserGroupManagerFactory.class, GROUP_FACTORY );
        HDUsersAndGroups.getUserFieldsForRegistration().forEach( field -> spm.unregister( UserField.class, field ) );
        HDUsersAndGroups.getGroupFieldsForRegistration().forEach( field -> spm.unregister( UserGroupField.class, field ) );
        db.close();
    }

    private static Set<String> search( String phrase ) {
        // Empty lists for the two list parameters and a limit of 10, above the three users, so no
        // expected user is cut off.
        List<SearchResultEntry<GUID>> entries = UserManager.getInstance().search( phrase, List.of(), List.of(), 10, null ).getEntries();
        return entries.stream().map( e -> e.getId().toString() ).collect( Collectors.toSet() );
    }

    @Test
    void hasEmailAndTheTokenMatchersFindTheRightUsers() {
        // Both "1" and an empty value expect users 1 and 3, the two rows with a non-null email.
        assertEquals( Set.of( USERS[0], USERS[2] ), search( "hasemail:1" ) );
        assertEquals( Set.of( USERS[0], USERS[2] ), search( "hasemail:" ) );
        // "no" expects only user 2, whose email is null.
        assertEquals( Set.of( USERS[1] ), search( "hasemail:no" ) );
        assertEquals( Set.of( USERS[0] ), search( "supporter:" ) );
        // The partial lower-case value "supp" still expects the resource named "Support".
        assertEquals( Set.of( USERS[0] ), search( "supporter:supp" ) );
        // Expects only user 2; user 3, also in no resource, is not expected.
        assertEquals( Set.of( USERS[1] ), search( "enduser:" ) );
        assertEquals( Set.of( USERS[0], USERS[2] ), search( "group:sales" ) );
        assertEquals( Set.of( USERS[0], USERS[1] ), search( "touchedticket:5" ) );
        // A non-numeric ticket value expects an empty set rather than an error.
        assertEquals( Set.of(), search( "touchedticket:x" ) );
    }
}
