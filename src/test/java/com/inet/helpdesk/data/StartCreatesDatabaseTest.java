/*
 * Starts a server from a properties file that names a HelpDesk database that does not exist yet.
 * It then checks that the registered DBUpdateComponent created the database with utf8mb4, the
 * account for both hosts, every table of the two structure files and release 260. A
 * ConnectionCreationListener records the tables it can see while logged in as the new account, so
 * the test also proves that listeners run once and only after the schema is complete. The updater
 * and the listener are registered before the start, and after each test they are unregistered
 * through the cleanup list before the database and the account are dropped.
 */
package com.inet.helpdesk.data;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.inet.config.Configuration;
import com.inet.config.ConfigurationManager;
import com.inet.dbupdater.model.Node;
import com.inet.dbupdater.model.NodeFactory;
import com.inet.dbupdater.model.NodeFactory.TAG;
import com.inet.helpdesk.core.data.ConnectionCreationListener;
import com.inet.helpdesk.core.data.DBUpdateBackdoor;
import com.inet.plugin.ServerPluginManager;
import com.inet.plugin.ServerStart;

/**
 * Job 1: the start brings the configured database, which does not exist yet, to the schema through the
 * DBUpdateBackdoor that the plug-in registers.
 */
class StartCreatesDatabaseTest {

    /**
     * Server URL without a catalog; the database name is appended where a connection needs it.
     */
    static final String SERVER = "jdbc:mariadb://127.0.0.1:3306/";

    /**
     * The database and the account share one name.
     */
    private static final String DB = "hd_test_db_start", ACCOUNT = "hd_test_db_start";

    /**
     * Undo steps queued by the test; they run after it even when an assertion failed.
     */
    private final List<Runnable> cleanup = new ArrayList<>();

    @AfterEach
    void dropDatabaseAndAccount() throws Exception {
        cleanup.forEach( Runnable::run );
        try( Connection con = DriverManager.getConnection( SERVER, "root", "" ); Statement st = con.createStatement() ) {
            // IF EXISTS lets the cleanup run even when the start failed before creating the
            // database or the account; the account is dropped for both hosts it is expected to
            // have.
            st.execute( "DROP DATABASE IF EXISTS " + DB );
            st.execute( "DROP USER IF EXISTS '" + ACCOUNT + "'@'localhost', '" + ACCOUNT + "'@'%'" );
        }
        // Replaces the current configuration with an empty one so that no settings of this start
        // reach later tests.
        ConfigurationManager.getInstance().setCurrent( new Configuration( null ) );
    }

    @Test
    void startCreatesDatabaseAccountAndAllTables( @TempDir Path dir ) throws Exception {
        ServerPluginManager spm = ServerPluginManager.getInstance();
        DBUpdateBackdoor updater = new DBUpdateComponent(); // as HelpdeskServerPlugin.registerExtension does
        spm.register( DBUpdateBackdoor.class, updater );
        List<Set<String>> tablesSeenByListener = new ArrayList<>();
        // Each call appends the table set visible at that moment, so a single call after the last
        // table exists gives a list with exactly one complete set.
        ConnectionCreationListener listener = () -> tablesSeenByListener.add( tables( ACCOUNT, "secret" ) );
        spm.register( ConnectionCreationListener.class, listener );
        cleanup.add( () -> spm.unregister( DBUpdateBackdoor.class, updater ) );
        cleanup.add( () -> spm.unregister( ConnectionCreationListener.class, listener ) );

        Path settings = dir.resolve( "helpdesk.properties" );
        // The HDS entry names the catalog and the account that do not exist yet;
        // database.systemuser names root.
        Files.writeString( settings, "plugins.classes=com.inet.helpdesk.plugin.HelpdeskServerPlugin\nlistener.port=0\n"
            + "database.configs=[{\"dbName\":\"HDS\",\"driver\":\"mysql\",\"host\":\"127.0.0.1\",\"catalog\":\"" + DB + "\",\"user\":\"" + ACCOUNT
            + "\",\"password\":\"c2VjcmV0\"}]\ndatabase.systemuser=root\n" );
        ServerStart start = new ServerStart();
        start.start( settings );
        start.stop();

        // The union of the table names of both structure files, as a sorted set comparable to the
        // one the listener builds.
        Set<String> expected = new TreeSet<>( tableNames( "cmd/installHD71.xml" ) );
        expected.addAll( tableNames( "com/inet/helpdesk/plugin/setup/databasestructure.xml" ) );
        // One element shows the listener ran once; equality shows it saw every expected table and
        // no other.
        assertEquals( List.of( expected ), tablesSeenByListener, "the listeners are told after all tables exist" );
        try( Connection con = DriverManager.getConnection( SERVER, "root", "" ); Statement st = con.createStatement() ) {
            assertEquals( "utf8mb4/utf8mb4_unicode_ci", single( st, "SELECT CONCAT(DEFAULT_CHARACTER_SET_NAME, '/', DEFAULT_COLLATION_NAME) FROM information_schema.SCHEMATA WHERE SCHEMA_NAME = '" + DB + "'" ) );
            // GROUP_CONCAT ordered by Host gives "%,localhost" only when the account exists for
            // both any host and localhost.
            assertEquals( "%,localhost", single( st, "SELECT GROUP_CONCAT(Host ORDER BY Host) FROM mysql.user WHERE User = '" + ACCOUNT + "'" ) );
            assertEquals( "260", single( st, "SELECT `Release` FROM " + DB + ".tblOptionen" ) );
        }
    }

    /**
     * Reads a dbupdater structure file from the class path and collects the key of each table node
     * under the first child of its root.
     */
    private static Set<String> tableNames( String resource ) throws Exception {
        try( InputStream in = StartCreatesDatabaseTest.class.getClassLoader().getResourceAsStream( resource ) ) {
            Set<String> names = new TreeSet<>();
            for( Node table : NodeFactory.read( in ).getAllChildren().get( 0 ).getChildren( TAG.table ) ) {
                names.add( table.getKey() );
            }
            return names;
        }
    }

    /** The tables of the test database, read with the account that the update created. */
    private static Set<String> tables( String user, String password ) {
        // Logs in as the given account, so success also proves the account and password work. A
        // SQLException is rethrown unchecked because the listener lambda cannot throw it.
        try( Connection con = DriverManager.getConnection( SERVER + DB, user, password );
             ResultSet rs = con.getMetaData().getTables( DB, null, "%", new String[] { "TABLE" } ) ) {
            Set<String> names = new TreeSet<>();
            while( rs.next() ) {
                names.add( rs.getString( "TABLE_NAME" ) );
            }
            return names;
        } catch( SQLException e ) {
            throw new IllegalStateException( e );
        }
    }

    /**
     * Runs a query that must return a row and gives the first column of the first row as a string;
     * the SQL serves as the failure message.
     */
    static String single( Statement st, String sql ) throws SQLException {
        try( ResultSet rs = st.executeQuery( sql ) ) {
            assertTrue( rs.next(), sql );
            return rs.getString( 1 );
        }
    }
}
