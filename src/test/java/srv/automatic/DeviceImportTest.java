/*
 * Tests the device import from the in-memory LDAP directory and from the SQL source through
 * GeraeteImporter, and checks the assets it leaves in the AssetManager. One ImportFixture, the
 * account of alice, two computer entries and two source rows are set up once for all tests. run
 * executes an import synchronously into a new job. assets then reads back the assets of one import
 * name, so each test sees only the assets of its own name. The owner of each asset is reached
 * indirectly: a device attribute leads to a user entry or row, and from there to alice's account.
 */
package srv.automatic;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.inet.helpdesk.TestDatabase;
import com.inet.helpdesk.config.DeviceImportConfigInfo;
import com.inet.helpdesk.core.data.DataImportConnector;
import com.inet.helpdesk.core.data.DataImportJob;
import com.inet.helpdesk.core.data.ImportedDeviceDeletionListener;
import com.inet.helpdesk.plugins.inventory.server.api.AssetManager;
import com.inet.helpdesk.plugins.inventory.server.api.model.AssetData;
import com.inet.helpdesk.plugins.inventory.server.api.model.AssetFields;
import com.inet.id.GUID;
import com.inet.lib.json.Json;
import com.inet.plugin.ServerPluginManager;
import com.inet.search.command.SearchCommand;
import com.inet.search.command.SearchCondition;
import com.inet.usersandgroups.api.user.UserAccount;
import com.unboundid.ldap.sdk.Modification;
import com.unboundid.ldap.sdk.ModificationType;

/**
 * The device import from the LDAP directory and from an SQL source: it creates, updates and archives assets, and
 * finds their owners through the indirect mapping of the users.
 */
class DeviceImportTest {

    private static ImportFixture fx;

    /**
     * Her account ID is the owner that every asset is expected to get.
     */
    private static UserAccount   alice;

    @BeforeAll
    static void start() throws Exception {
        fx = new ImportFixture( "hd_test_im_dev" );
        // An active account with the login DOM\alice and an empty import name.
        alice = ImportFixture.account( "DOM\\alice", "", true );
        fx.ldif( "dn: uid=alice," + ImportFixture.BASE, "objectClass: person", "sAMAccountName: alice" );
        for( String pc : new String[] { "PC1", "PC2" } ) {
            // Each computer names alice's directory entry in managedBy, which the indirect mapping
            // follows to her account.
            fx.ldif( "dn: cn=" + pc + "," + ImportFixture.BASE, "objectClass: computer", "cn: " + pc, "serialNumber: S-" + pc,
                     "managedBy: uid=alice," + ImportFixture.BASE );
        }
        // The tblUser row joins the key emp-7 to the login alice in Frei1. Both devices carry that
        // key in Telefon.
        fx.sourceSql( "INSERT INTO tblUser (UserGUID, AccountType, Frei1, Frei2) VALUES ('s1', 'x', 'alice', 'emp-7')",
                      "INSERT INTO tblGebaeude (GebID, GebBezeichnung, Adresse, Telefon) VALUES (1, 'PC3', 'S-PC3', 'emp-7'), (2, 'PC4', 'S-PC4', 'emp-7')" );
    }

    @AfterAll
    static void stop() throws Exception {
        fx.close();
    }

    /**
     * Builds a device import with uid "u". For LDAP it uses the connection "dir", otherwise the
     * database "SRC". The mapping fills selectionMap, and more is appended after it, so more must
     * begin with a comma.
     */
    private static DeviceImportConfigInfo config( boolean ldap, String source, String mapping, String more ) {
        return new Json().fromJson( "{\"uid\":\"u\",\"ldap\":" + ldap + ",\"connectionName\":\"" + ( ldap ? "dir" : "SRC" ) + "\",\"selektion1\":\"" + source
            + "\",\"gertyp\":3,\"loeschen\":true,\"selectionMap\":{" + mapping + "}" + more + "}", DeviceImportConfigInfo.class );
    }

    /**
     * runNow returns only when the import has finished, so the job's counters and error are final
     * here.
     */
    private static DataImportJob run( DeviceImportConfigInfo config, String name ) throws Exception {
        DataImportJob job = new DataImportJob();
        try( Connection con = fx.db.getFactory().getConnection() ) {
            new GeraeteImporter().runNow( con, config, name, job );
        }
        return job;
    }

    /**
     * @return name, serial number, owner and archive state of the assets of an import, by name
     */
    private static Map<String, String> assets( String importName ) {
        AssetManager manager = AssetManager.getInstance();
        // A TreeMap sorts by asset name, so toString gives a fixed order for the string
        // comparisons.
        Map<String, String> result = new TreeMap<>();
        for( GUID id : manager.getSearchEngine().simpleSearch( new SearchCommand( AssetFields.FIELD_IMPORT_NAME.getKey(), SearchCondition.SearchTermOperator.Equals,
                                                                                  importName ) ) ) {
            AssetData asset = manager.getAsset( id );
            // The serial number is read from the raw values under the key "serialnumber", the same
            // key the mapping uses.
            result.put( asset.getValue( AssetFields.FIELD_NAME ),
                        asset.getValues().get( "serialnumber" ) + " " + asset.getValue( AssetFields.FIELD_OWNER ) + " " + asset.isArchived() );
        }
        return result;
    }

    @Test
    void ldapImportCreatesUpdatesAndArchivesAssetsOwnedThroughTheIndirectMapping() throws Exception {
        List<Integer> deleted = new ArrayList<>();
        // Collects the IDs that each deletion call passes to the listener, over all calls.
        ImportedDeviceDeletionListener listener = deleted::addAll;
        // Registered in the plug-in manager; the finally block removes it again so that later
        // tests do not feed the list.
        ServerPluginManager.getInstance().register( ImportedDeviceDeletionListener.class, listener );
        try {
            // Indirect owner lookup: the device's managedBy leads to an entry of class person,
            // whose sAMAccountName names the account. The value "dnX" stands as configured.
            DeviceImportConfigInfo config = config( true, "computer", "\"name\":\"cn\",\"serialnumber\":\"serialNumber\",\"owner\":\"managedBy\"",
                                                    ",\"indirekt\":true,\"selektionusermain\":\"managedBy\",\"selektionuserref1\":\"person\",\"selektionuserref2\":\"dnX\",\"selektionuserref3\":\"sAMAccountName\"" );
            DataImportJob first = run( config, "LDAP devices" );
            assertNull( first.getError() );
            // Both computers are created, not archived, and owned by alice.
            assertEquals( "{PC1=S-PC1 " + alice.getID() + " false, PC2=S-PC2 " + alice.getID() + " false}", assets( "LDAP devices" ).toString() );

            fx.ldap.modify( "cn=PC1," + ImportFixture.BASE, new Modification( ModificationType.REPLACE, "serialNumber", "S-NEW" ) );
            // Changes PC1's serial number and removes PC2, so the next run has one update and one
            // entry that has gone.
            fx.ldap.delete( "cn=PC2," + ImportFixture.BASE );
            DataImportJob second = run( config, "LDAP devices" );
            // PC2 stays in the index but is archived, since the configuration sets "loeschen" to
            // true.
            assertEquals( "{PC1=S-NEW " + alice.getID() + " false, PC2=S-PC2 " + alice.getID() + " true}", assets( "LDAP devices" ).toString() );
            assertEquals( "0 added, 1 updated, 1 deleted", second.getEntriesAdded() + " added, " + second.getEntriesUpdated() + " updated, " + second.getEntriesDeleted() + " deleted" );
            // One ID for the one archived device.
            assertEquals( 1, deleted.size() );
        } finally {
            ServerPluginManager.getInstance().unregister( ImportedDeviceDeletionListener.class, listener );
        }
    }

    @Test
    void sqlImportFindsOwnersByTheKeysOfTheReferenceTable() throws Exception {
        // In SQL the key in Telefon is looked up in tblUser by Frei2, and Frei1 of that row gives
        // the login. Rows are matched to assets by GebID.
        DeviceImportConfigInfo config = config( false, "tblGebaeude", "\"name\":\"GebBezeichnung\",\"serialnumber\":\"Adresse\",\"owner\":\"Telefon\"",
                                                ",\"uniqueident\":\"GebID\",\"indirekt\":true,\"selektionusermain\":\"Telefon\",\"selektionuserref1\":\"tblUser\",\"selektionuserref2\":\"Frei2\",\"selektionuserref3\":\"Frei1\"" );
        DataImportJob job = run( config, "SQL devices" );
        assertNull( job.getError() );
        assertEquals( "{PC3=S-PC3 " + alice.getID() + " false, PC4=S-PC4 " + alice.getID() + " false}", assets( "SQL devices" ).toString() );
        assertEquals( 2, job.getEntriesAdded() );

        List<Map<String, String>> preview = ServerPluginManager.getInstance().getSingleInstance( DataImportConnector.class ).getExamples( config, "Preview:" );
        // The preview uses the display labels as keys and shows the owner as the raw source value
        // emp-7, not the account. The TreeMap sorts the keys for the comparison.
        assertEquals( "{Name=PC3, Owner=emp-7, Serial number=S-PC3}", new TreeMap<>( preview.get( 0 ) ).toString() );
    }

    @Test
    void failedArchivingIsReportedWithItsCause() throws Exception {
        // Only names are mapped, and owners are ignored, so the run needs no user lookup.
        DeviceImportConfigInfo config = config( false, "tblGebaeude", "\"name\":\"GebBezeichnung\"", ",\"uniqueident\":\"GebID\",\"ignoreuser\":true" );
        run( config, "archived later" );
        // With row 2 gone, the next run has to archive PC4.
        fx.sourceSql( "DELETE FROM tblGebaeude WHERE GebID = 2" );
        // With the asset table renamed, that archiving fails.
        TestDatabase.execute( "RENAME TABLE hd_test_im_dev.tblAssets TO hd_test_im_dev.tblAssetsAway" );
        try {
            // A run with no error would give null here, and the test would then fail with an
            // exception.
            assertTrue( run( config, "archived later" ).getError().contains( "tblAssets" ) );
        } finally {
            // Restores the table and the original row 2, so that the other tests of the class find
            // the source as start left it.
            TestDatabase.execute( "RENAME TABLE hd_test_im_dev.tblAssetsAway TO hd_test_im_dev.tblAssets" );
            fx.sourceSql( "INSERT INTO tblGebaeude (GebID, GebBezeichnung, Adresse, Telefon) VALUES (2, 'PC4', 'S-PC4', 'emp-7')" );
        }
    }
}
