/*
 * Tests the user import by UserImporter from the LDAP directory and from the SQL source, its
 * preview, and the listing of directory attributes, over one shared ImportFixture. The directory
 * holds alice twice in two OUs, bob, and carol with a different account control value. Each test
 * creates the accounts it expects the import to match, under the import name equal to the uid of
 * its configuration, and runs the import synchronously into a new job. It then reads the accounts
 * again, because the import changes them in the user manager. The counters of each job tell
 * updated, deactivated, duplicate and refused entries apart.
 */
package srv.automatic;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.inet.classloader.I18nMessages;
import com.inet.helpdesk.config.UserImportConfigInfo;
import com.inet.helpdesk.core.data.DataImportConnector;
import com.inet.helpdesk.core.data.DataImportConnector.ColumnsOrAttributes;
import com.inet.helpdesk.core.data.DataImportJob;
import com.inet.helpdesk.core.model.dataimport.ConnectionEntry;
import com.inet.helpdesk.core.ticketmanager.fields.location.LocationManager;
import com.inet.helpdesk.core.ticketmanager.fields.usergroup.UserGroupVOManager;
import com.inet.helpdesk.usersandgroups.HDUsersAndGroups;
import com.inet.lib.json.Json;
import com.inet.plugin.ServerPluginManager;
import com.inet.usersandgroups.UsersAndGroups;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserManager;
import com.unboundid.ldap.sdk.Modification;
import com.unboundid.ldap.sdk.ModificationType;

/**
 * The user import from the LDAP directory and from an SQL source, and its preview. The licence grants no named
 * users, so new users are refused; the accounts that exist (administrator accounts, which the licence allows) are
 * updated and deactivated.
 */
class UserImportTest {

    /**
     * The same resources the import uses for its messages, so the expected error text follows the
     * current language.
     */
    private static final I18nMessages MSG = new I18nMessages( "com.inet.helpdesk.data.i18n.LanguageResources", UserImportTest.class );

    private static ImportFixture      fx;

    @BeforeAll
    static void start() throws Exception {
        fx = new ImportFixture( "hd_test_im_user" );
        fx.ldif( "dn: ou=people," + ImportFixture.BASE, "objectClass: organizationalUnit", "ou: people" );
        fx.ldif( "dn: ou=other," + ImportFixture.BASE, "objectClass: organizationalUnit", "ou: other" );
        person( "uid=alice,ou=people", "alice", "Smith", "Alice", "512", "l: Berlin", "department: Sales", "mail: alice@example.com" );
        // A second alice with the same login in another OU, which the import counts as a
        // duplicate.
        person( "uid=alice2,ou=other", "alice", "Smith", "Alice", "512", "l: Berlin", "department: Sales", "mail: alice@example.com" );
        person( "uid=bob,ou=people", "bob", "Brown", "Bob", "512" );
        // Carol's userAccountControl is 514 where the others have 512. The LDAP test expects her
        // account to be deactivated, as disabled in the directory.
        person( "uid=carol,ou=people", "carol", "Clark", "Carol", "514" );
    }

    /**
     * Adds a person below the base with the common attributes, then any extra lines copied after
     * them.
     */
    private static void person( String rdn, String login, String sn, String givenName, String accountControl, String... more ) throws Exception {
        String[] lines = { "dn: " + rdn + "," + ImportFixture.BASE, "objectClass: person", "objectClass: organizationalPerson", "sAMAccountName: " + login,
            "sn: " + sn, "givenName: " + givenName, "telephoneNumber: 111", "userAccountControl: " + accountControl };
        String[] all = new String[lines.length + more.length];
        System.arraycopy( lines, 0, all, 0, lines.length );
        System.arraycopy( more, 0, all, lines.length, more.length );
        fx.ldif( all );
    }

    @AfterAll
    static void stop() throws Exception {
        fx.close();
    }

    /**
     * Builds a user import whose uid is also the import name of the accounts it matches. "alle"
     * and "loeschen" are set to true. For LDAP, the fields map to directory attributes, including
     * l for the location and department for the group. For SQL, they map to tblUser columns, and
     * the location, group and second user name are left unmapped.
     */
    private static UserImportConfigInfo config( String uid, boolean ldap, String table, String username ) {
        return new Json().fromJson( "{\"uid\":\"" + uid + "\",\"ldap\":" + ldap + ",\"connectionName\":\"" + ( ldap ? "dir" : "SRC" ) + "\",\"tabelle\":\"" + table
            + "\",\"alle\":true,\"loeschen\":true,\"fieldMapping\":[" + entry( "Username", username ) + "," + entry( "SecondUsername", "" ) + ","
            + entry( "Nachname", ldap ? "sn" : "Nachname" ) + "," + entry( "Vorname", ldap ? "givenName" : "Vorname" ) + ","
            + entry( "Telefon", ldap ? "telephoneNumber" : "Telefon" ) + "," + entry( "GebID", ldap ? "l" : "" ) + "," + entry( "BgrID", ldap ? "department" : "" )
            + "," + entry( "Email", ldap ? "mail" : "Email" ) + "]}", UserImportConfigInfo.class );
    }

    /**
     * One field mapping: the HelpDesk column and the chosen source column, or empty text for none.
     */
    private static String entry( String column, String selected ) {
        return "{\"definitionColumn\":\"" + column + "\",\"selectedColumn\":\"" + selected + "\"}";
    }

    /**
     * Reads the account again from the user manager, to see what the import wrote.
     */
    private static UserAccount reread( UserAccount account ) {
        return UserManager.getInstance().getUserAccount( account.getID() );
    }

    @Test
    void ldapImportUpdatesAndDeactivatesAccountsRefusesNewOnesAndFallsBackWithoutPaging() throws Exception {
        // Logins are in capitals while the directory holds lower case, yet alice is updated, so
        // the run matches logins regardless of case.
        UserAccount alice = ImportFixture.account( "DOM\\ALICE", "ldapusers", true );
        UserAccount carol = ImportFixture.account( "DOM\\CAROL", "ldapusers", true );
        UserImportConfigInfo config = config( "ldapusers", true, "", "sAMAccountName" );

        DataImportJob first = new DataImportJob();
        new UserImporter().runNow( config, first );
        alice = reread( alice );
        assertEquals( "Smith", alice.getValue( UsersAndGroups.FIELD_LASTNAME ) );
        assertEquals( "alice@example.com", alice.getValue( UsersAndGroups.FIELD_EMAIL ) );
        assertEquals( "Berlin", LocationManager.getInstance().get( alice.getValue( HDUsersAndGroups.FIELD_LOCATION_ID ) ).getDisplayValue() );
        assertEquals( "Sales", UserGroupVOManager.getInstance().get( alice.getValue( HDUsersAndGroups.FIELD_GROUP_ID ) ).getDisplayValue() );
        // Counted under deleted below.
        assertFalse( reread( carol ).isActive() ); // disabled in the directory
        // Bob has no account, and the licence refuses a new one.
        assertNull( UserManager.getInstance().findActiveUserAccount( "system", "DOM\\BOB" ) );
        // alice is updated, carol deactivated, alice2 a duplicate, and bob without licence.
        assertEquals( "1 updated, 1 deleted, 1 duplicate, 1 without licence", first.getEntriesUpdated() + " updated, " + first.getEntriesDeleted() + " deleted, "
            + first.getEntriesDuplicates() + " duplicate, " + first.getEntriesMissingLicense() + " without licence" );
        assertEquals( MSG.getMsg( "dataImport.userImport.licenseCount", Integer.valueOf( 1 ) ), first.getError() );

        // From here the directory refuses paged searches. The finally block clears the flag so the
        // other tests get paging again.
        fx.refusePaging = true;
        // Both alice entries are changed, so the new number arrives whichever of the two the
        // import keeps.
        for( String rdn : new String[] { "uid=alice,ou=people,", "uid=alice2,ou=other," } ) {
            fx.ldap.modify( rdn + ImportFixture.BASE, new Modification( ModificationType.REPLACE, "telephoneNumber", "222" ) );
        }
        DataImportJob second = new DataImportJob();
        try {
            new UserImporter().runNow( config, second );
        } finally {
            fx.refusePaging = false;
        }
        // The run without paging still updates alice, so the import falls back to a search without
        // the paged control.
        assertEquals( "222", reread( alice ).getValue( UsersAndGroups.FIELD_TELEPHONE ) );
        assertEquals( "Smith", reread( alice ).getValue( UsersAndGroups.FIELD_LASTNAME ) );
        // Carol is already inactive, so nothing is deactivated this time. alice2 is still a
        // duplicate.
        assertEquals( "1 updated, 0 deleted, 1 duplicate", second.getEntriesUpdated() + " updated, " + second.getEntriesDeleted() + " deleted, "
            + second.getEntriesDuplicates() + " duplicate" );
    }

    @Test
    void sqlImportFromATableAndFromAStoredProcedure() throws Exception {
        // dan has an account to update. eve has none, and the licence refuses a new one. The
        // procedure returns the same columns as the table.
        fx.sourceSql( "INSERT INTO tblUser (UserGUID, AccountType, Frei1, Nachname, Vorname, Email, Telefon) VALUES "
            + "('s1', 'x', 'dan', 'Doe', 'Dan', 'dan@example.com', '333'), ('s2', 'x', 'eve', 'Evans', 'Eve', NULL, NULL)",
                      "CREATE PROCEDURE hd_users() SELECT Frei1, Nachname, Vorname, Email, Telefon FROM tblUser" );
        UserAccount dan = ImportFixture.account( "DAN", "sqlusers", true );
        // fred's login is not in the source, so the import deactivates his account.
        UserAccount fred = ImportFixture.account( "FRED", "sqlusers", true );

        DataImportJob first = new DataImportJob();
        new UserImporter().runNow( config( "sqlusers", false, "tblUser", "Frei1" ), first );
        assertEquals( "Doe", reread( dan ).getValue( UsersAndGroups.FIELD_LASTNAME ) );
        assertEquals( "333", reread( dan ).getValue( UsersAndGroups.FIELD_TELEPHONE ) );
        assertFalse( reread( fred ).isActive() );
        // dan is updated, fred deactivated, and eve without licence.
        assertEquals( "1 updated, 1 deleted, 1 without licence", first.getEntriesUpdated() + " updated, " + first.getEntriesDeleted() + " deleted, "
            + first.getEntriesMissingLicense() + " without licence" );

        fx.sourceSql( "UPDATE tblUser SET Telefon = '444' WHERE Frei1 = 'dan'" );
        DataImportJob second = new DataImportJob();
        // The "Procedure: " prefix in the table name makes the import read the rows of the stored
        // procedure hd_users.
        new UserImporter().runNow( config( "sqlusers", false, "Procedure: hd_users", "Frei1" ), second );
        assertEquals( "444", reread( dan ).getValue( UsersAndGroups.FIELD_TELEPHONE ) );
        // fred is already inactive, so only dan's update is counted.
        assertEquals( "1 updated, 0 deleted", second.getEntriesUpdated() + " updated, " + second.getEntriesDeleted() + " deleted" );
    }

    @Test
    void previewShowsMappedRowsWithAPictureAndDiscoveryListsTheAttributes() throws Exception {
        DataImportConnector connector = ServerPluginManager.getInstance().getSingleInstance( DataImportConnector.class );
        // The preview is keyed by the HelpDesk column names, and the user name carries the domain
        // of the "dir" settings.
        List<Map<String, String>> samples = connector.getExamples( config( "preview", true, "", "sAMAccountName" ) );
        Map<String, String> bob = samples.stream().filter( row -> "DOM\\bob".equals( row.get( "Username" ) ) ).findFirst().get();
        assertEquals( "Brown", bob.get( "Nachname" ) );
        assertEquals( "Bob", bob.get( "Vorname" ) );
        // Each preview row carries its picture under IMAGE as a PNG data URI.
        assertTrue( bob.get( "IMAGE" ).startsWith( "data:image/png;base64," ) );

        // Lists the attributes of entries of class organizationalPerson in the directory "dir".
        ColumnsOrAttributes attributes = connector.getColumns( new ConnectionEntry( "dir", true ), "organizationalPerson", false, null );
        assertTrue( attributes.getColumnsOrAttributes().containsAll( List.of( "sAMAccountName", "sn", "givenName", "mail", "l", "userAccountControl" ) ) );
        // No attribute of these entries is reported as a picture attribute.
        assertFalse( attributes.containsPicturAttribute() );
    }
}
