/*
 * Runs DBUpdateComponent against a MariaDB test database. A first updateDB creates the database
 * from the schema, the test then changes it with plain SQL, and a second run must emit exactly the
 * statements that bring it back. A listener passed to the component collects each SQL statement,
 * and the assertions compare that list in order. The database is dropped after every test, so each
 * test starts with a new creation.
 */
package com.inet.helpdesk.data;

import static com.inet.helpdesk.data.StartCreatesDatabaseTest.SERVER;
import static com.inet.helpdesk.data.StartCreatesDatabaseTest.single;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import com.inet.helpdesk.config.DatabaseConfigInfo;
import com.inet.lib.json.Json;

/**
 * Job 2: an existing database that differs from the schema is brought to it; a database name that could change the
 * meaning of the statements is refused.
 */
class DBUpdateComponentTest {

    private static final String DB = "hd_test_db_update";

    /**
     * A new component for each test instance, and statements is the list that the listener lambdas
     * fill.
     */
    private final DBUpdateComponent component = new DBUpdateComponent();

    private final List<String>      statements = new ArrayList<>();

    private static DatabaseConfigInfo config( String catalog ) {
        // Builds the database configuration from JSON, so that only the catalog differs between
        // tests.
        return new Json().fromJson( "{\"dbName\":\"HDS\",\"driver\":\"mysql\",\"host\":\"127.0.0.1\",\"catalog\":\"" + catalog + "\",\"user\":\"root\"}", DatabaseConfigInfo.class );
    }

    @AfterEach
    void dropDatabase() throws Exception {
        // IF EXISTS is needed because the test of the refused name never creates the database.
        root( "DROP DATABASE IF EXISTS " + DB );
    }

    private static void root( String... sqls ) throws Exception {
        try( Connection con = DriverManager.getConnection( SERVER, "root", "" ); Statement st = con.createStatement() ) {
            for( String sql : sqls ) {
                st.execute( sql );
            }
        }
    }

    @Test
    void updateRestoresMissingColumnAndChangedPrimaryKey() throws Exception {
        // The first run, without a listener, creates the database with the full schema.
        component.updateDB( config( DB ), null, null, null, new ArrayList<>() );
        // Two kinds of drift are made: a dropped column in tblAuftraege, and the primary key of
        // tblFreeLinks narrowed to FromAufID alone.
        root( "ALTER TABLE " + DB + ".tblAuftraege DROP COLUMN ItiCount", "ALTER TABLE " + DB + ".tblFreeLinks DROP PRIMARY KEY, ADD PRIMARY KEY (FromAufID)" );

        component.updateDB( config( DB ), null, null, ( command, index, count ) -> statements.add( command.getSqlStatement() ), new ArrayList<>() );

        // The column comes back with default 0 and NOT NULL, and the primary key is dropped and
        // then added again over both columns, in that order.
        assertEquals( List.of( "ALTER TABLE `tblAuftraege` ADD `ItiCount` INT DEFAULT 0 NOT NULL", "ALTER TABLE `tblFreeLinks` DROP INDEX `PRIMARY`",
                               "ALTER TABLE `tblFreeLinks` ADD PRIMARY KEY (`FromAufID`, `ToAufID`)" ), statements );
        try( Connection con = DriverManager.getConnection( SERVER, "root", "" ); Statement st = con.createStatement() ) {
            assertEquals( "FromAufID,ToAufID", single( st, "SELECT GROUP_CONCAT(COLUMN_NAME ORDER BY SEQ_IN_INDEX) FROM information_schema.STATISTICS WHERE TABLE_SCHEMA = '" + DB
                                                           + "' AND TABLE_NAME = 'tblFreeLinks' AND INDEX_NAME = 'PRIMARY'" ) );
            // Existing rows take the default, so no row has an ItiCount other than 0.
            assertEquals( "0", single( st, "SELECT COUNT(*) FROM " + DB + ".tblAuftraege WHERE ItiCount <> 0" ) );
        }
    }

    /** A new database holds the actions that the code applies by their fixed ids; an update adds those it lacks. */
    @Test
    void fixedActionsAreCreatedAndMissingOnesAdded() throws Exception {
        // The fixed action ids expected right after creation, listed in ascending order as the
        // query orders them.
        String ids = "-39,-38,-37,-36,-35,-34,-33,-31,-30,-29,-28,-27,-26,-25,-24,-23,-22,-21,-20,-19,-18,-17,-16,-15,-14,-13,-12,-11,-10,-9,-8,-7,-6,-5,-3,-2,-1,1,2,3,4,5,6,7,8,9,10";
        component.updateDB( config( DB ), null, null, null, new ArrayList<>() );
        try( Connection con = DriverManager.getConnection( SERVER, "root", "" ); Statement st = con.createStatement() ) {
            assertEquals( ids, single( st, "SELECT GROUP_CONCAT(AktID ORDER BY AktID) FROM " + DB + ".tblAktionen" ) );
            // Deletes a fixed action, adds an own action with id 12 and renames action 2, to see
            // which of these the second run touches.
            st.execute( "DELETE FROM " + DB + ".tblAktionen WHERE AktID = -9" );
            st.execute( "INSERT INTO " + DB + ".tblAktionen (AktID, AktBezeichnung) VALUES (12, 'Own')" );
            st.execute( "UPDATE " + DB + ".tblAktionen SET AktBezeichnung = 'Finish' WHERE AktID = 2" );
        }

        component.updateDB( config( DB ), null, null, null, new ArrayList<>() );

        try( Connection con = DriverManager.getConnection( SERVER, "root", "" ); Statement st = con.createStatement() ) {
            // The deleted -9 is back with its schema name, while the renamed 2 keeps the name set
            // by hand and the own 12 stays, so the update only adds fixed actions that are
            // missing.
            assertEquals( "-9 Mail answer,2 Finish,12 Own", single( st, "SELECT GROUP_CONCAT(CONCAT(AktID, ' ', AktBezeichnung) ORDER BY AktID) FROM " + DB
                                                                         + ".tblAktionen WHERE AktID IN (-9, 2, 12)" ) );
        }
    }

    @Test
    void illegalDatabaseNameIsRefused() throws Exception {
        // The catalog name with a dot is refused with IllegalArgumentException, and the SCHEMATA
        // count shows that nothing was created.
        assertThrows( IllegalArgumentException.class, () -> component.updateDB( config( "hd_test_db.x" ), null, null, null, new ArrayList<>() ) );
        try( Connection con = DriverManager.getConnection( SERVER, "root", "" ); Statement st = con.createStatement() ) {
            assertEquals( "0", single( st, "SELECT COUNT(*) FROM information_schema.SCHEMATA WHERE SCHEMA_NAME LIKE 'hd_test_db.%'" ) );
        }
    }

    /**
     * A changed primary key that a foreign key of another table points to: the foreign key is dropped first and added
     * again after the new primary key.
     */
    @Test
    void changedPrimaryKeyUnbindsAndRebindsForeignKeys() throws Exception {
        // Table template for P: the first %s takes extra columns and the second the primary key
        // columns.
        String parent = "<table name='P'><column column_name='id' type_name='INT' nullable='false'/>%s<index index_name='PRIMARY' column_name='%s' isprimarykey='true'/></table>";
        // The primary key pid of C is also a foreign key to P.id.
        String child = "<table name='C'><column column_name='pid' type_name='INT' nullable='false'/><index index_name='PRIMARY' column_name='pid' isprimarykey='true'/>"
                       + "<reference fk_name='fk_c_p' fkcolumn_name='pid' pktable_name='P' pkcolumn_name='id'/></table>";
        // The first run creates P keyed on id, along with C, and the inserted rows give the
        // foreign key a referenced row.
        update( String.format( parent, "", "id" ) + child );
        root( "INSERT INTO " + DB + ".P (id) VALUES (1)", "INSERT INTO " + DB + ".C (pid) VALUES (1)" );
        // Cleared so that only the statements of the second run are compared.
        statements.clear();

        // The second schema adds column ver with default 0 and widens the key of P to id and ver.
        update( String.format( parent, "<column column_name='ver' type_name='INT' nullable='false' column_def='0'/>", "id,ver" ) + child );

        // Order matters: the foreign key on C is dropped before the primary key of P, and added
        // again only after the new primary key exists, while ver is added before the key that uses
        // it.
        assertEquals( List.of( "ALTER TABLE `C` DROP FOREIGN KEY `fk_c_p`", "ALTER TABLE `P` ADD `ver` INT DEFAULT 0 NOT NULL", "ALTER TABLE `P` DROP INDEX `PRIMARY`",
                               "ALTER TABLE `P` ADD PRIMARY KEY (`id`, `ver`)", "ALTER TABLE `C` ADD CONSTRAINT `fk_c_p` FOREIGN KEY (`pid`) REFERENCES `P` (`id`)" ),
                      statements );
        // P has no row with id 2, so the restored foreign key rejects this insert.
        assertThrows( Exception.class, () -> root( "INSERT INTO " + DB + ".C (pid) VALUES (2)" ), "the foreign key holds again" );
    }

    private void update( String tables ) throws Exception {
        // Wraps the given tables in dbupdater XML for a MySQL database product, and this XML is
        // used as the schema instead of the built-in one.
        byte[] xml = ( "<dbupdater><database productname='MySQL'>" + tables + "</database></dbupdater>" ).getBytes( StandardCharsets.UTF_8 );
        // The XML comes through a supplier that opens a new stream on each call, and the listener
        // collects the statements as the updateDB runs do.
        component.updateorMigrateDB( config( DB ), null, () -> new ByteArrayInputStream( xml ), null, null,
                                     ( command, index, count ) -> statements.add( command.getSqlStatement() ), new ArrayList<>() );
    }
}
