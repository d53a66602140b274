/*
 * Tests ConnectionFactoryImpl over a JJServer: connections from a registered HDS data source, the
 * connection handed out during a transaction, the fallback to the configured database when no data
 * source exists, the release check of the connection test, and commands called by name. Each test
 * gets its own JJServer and factory, while the database is created once for the class. After each
 * test the thread's transaction connection and the configuration are reset, because the factory
 * reads both.
 */
package com.inet.helpdesk.data;

import static com.inet.helpdesk.data.StartCreatesDatabaseTest.SERVER;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ResourceBundle;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.inet.config.Configuration;
import com.inet.config.ConfigurationManager;
import com.inet.helpdesk.config.HDConfigKeys;
import com.inet.helpdesk.core.data.ConnectionFactory;
import com.inet.jj.srv.JJServer;
import com.inet.jj.srv.JavaCommand;
import com.inet.jj.srv.JavaCommandFactory;

import srv.ServerUtilities;

/**
 * Jobs 3 and 4: the connections of the ConnectionFactoryImpl over the JJServer, as the plug-in joins them, and the
 * commands registered on the JJServer.
 */
class ConnectionFactoryImplTest {

    private static final String DB = "hd_test_db_connections";

    /**
     * A field of the test instance, and JUnit creates one instance per test method, so data
     * sources and commands added by one test are not seen by another.
     */
    private final JJServer      jjServer = new JJServer( 0, getClass().getClassLoader() );

    private final ConnectionFactoryImpl factory = new ConnectionFactoryImpl( jjServer );

    @BeforeAll
    static void createDatabase() throws Exception {
        root( "CREATE DATABASE " + DB );
        Class.forName( "com.inet.pool.PoolDriver" ); // the host's pooling driver, registered by the start
    }

    @AfterAll
    static void dropDatabase() throws Exception {
        root( "DROP DATABASE " + DB );
    }

    @AfterEach
    void leaveTransactionAndSettings() throws Exception {
        // The transaction connection is bound to the thread, and if it stayed set, later tests on
        // this thread would be handed the test's closed connection.
        ConnectionFactory.TRANSACTION_CONNECTION.remove();
        // A new empty configuration drops the DB_CONFIGS entries that some tests put in.
        ConfigurationManager.getInstance().setCurrent( new Configuration( null ) );
    }

    private static void root( String sql ) throws Exception {
        try( Connection con = DriverManager.getConnection( SERVER, "root", "" ); Statement st = con.createStatement() ) {
            st.execute( sql );
        }
    }

    @Test
    void statementsCarryTheQueryTimeout() throws Exception {
        jjServer.addUDS( "HDS", null, SERVER + DB, "root", "" );
        try( Connection con = factory.getConnection(); Statement st = con.createStatement(); PreparedStatement ps = con.prepareStatement( "SELECT 1" ) ) {
            // The factory gives plain and prepared statements alike a query timeout of 30 seconds.
            assertEquals( 30, st.getQueryTimeout() );
            assertEquals( 30, ps.getQueryTimeout() );
            assertEquals( DB, con.getCatalog() );
        }
        // True here because the registered data source supplied the connection.
        assertTrue( factory.isHelpDeskDatabaseConnectionValid() );
    }

    @Test
    void insideTransactionItsConnectionIsHandedOutAndNotClosed() throws Exception {
        try( Connection transaction = DriverManager.getConnection( SERVER + DB, "root", "" ) ) {
            ConnectionFactory.TRANSACTION_CONNECTION.set( transaction );
            // Inside a transaction, even the name "any" returns the transaction's connection,
            // wrapped so that closing it leaves the transaction open, as the next assertion
            // checks.
            try( Connection con = factory.getConnection( "any" ); Statement st = con.createStatement() ) {
                st.execute( "CREATE TEMPORARY TABLE tx (x INT)" );
            }
            assertFalse( transaction.isClosed() );
            assertTrue( factory.isHelpDeskDatabaseConnectionValid() );
            // Switching to a catalog that does not exist throws SQLException through the handed
            // out connection.
            assertThrows( SQLException.class, () -> factory.getConnection().setCatalog( "hd_test_no_such_db" ) );
            try( Statement st = transaction.createStatement(); ResultSet rs = st.executeQuery( "SELECT COUNT(*) FROM tx" ) ) {
                assertTrue( rs.next(), "the temporary table of the handed out connection is in the transaction's session" );
            }
        }
    }

    @Test
    void whenThePoolFailsTheConfiguredDatabaseIsUsed() throws Exception {
        ConfigurationManager.getInstance().getCurrent().put( HDConfigKeys.DB_CONFIGS,
            "[{\"dbName\":\"HDS\",\"driver\":\"mysql\",\"host\":\"127.0.0.1\",\"catalog\":\"" + DB + "\",\"user\":\"root\"}]" );
        // no data source is registered on the JJServer
        try( Connection con = factory.getConnection(); Statement st = con.createStatement() ) {
            // The fallback connection points at the configured catalog, and its statements get the
            // same 30-second timeout as those from the data source.
            assertEquals( DB, con.getCatalog() );
            assertEquals( 30, st.getQueryTimeout() );
        }
        assertFalse( factory.isHelpDeskDatabaseConnectionValid(), "the pool failed even though the fallback worked" );
        assertThrows( SQLException.class, () -> factory.getConnection( "SMS" ), "only HDS falls back" );
    }

    @Test
    void theServerJJServerHasTheDataSourcesOfTheSettings() throws Exception {
        ConfigurationManager.getInstance().getCurrent().put( HDConfigKeys.DB_CONFIGS,
            "[{\"dbName\":\"HDS\",\"driver\":\"mysql\",\"host\":\"127.0.0.1\",\"catalog\":\"" + DB + "\",\"user\":\"root\"}]" );
        ConnectionFactoryImpl pluginFactory = new ConnectionFactoryImpl( ServerUtilities.getJJServer() ); // as the plug-in creates it
        // There is no addUDS call: the server-wide JJServer takes its HDS data source from
        // DB_CONFIGS. That the connection is valid below shows it came from there and not from the
        // fallback, which reports false.
        try( Connection con = pluginFactory.getConnection() ) {
            assertEquals( DB, con.getCatalog() );
        }
        assertTrue( pluginFactory.isHelpDeskDatabaseConnectionValid() );
    }

    @Test
    void connectionTestAcceptsOnlyTheHelpDeskRelease() throws Exception {
        // The connection test reads the Release value from tblOptionen. The table is created only
        // here and dropped in finally, so the other tests' database stays without it.
        root( "CREATE TABLE " + DB + ".tblOptionen (`Release` INT)" );
        try {
            root( "INSERT INTO " + DB + ".tblOptionen VALUES (259)" );
            // With release 259 the test answers the FalscheDB text of the HDSMsg bundle, and with
            // 260 it answers null, meaning it found no problem.
            assertEquals( ResourceBundle.getBundle( "lang.HDSMsg" ).getString( "FalscheDB" ), factory.testDBConnection( SERVER + DB, "", "root", "org.mariadb.jdbc.Driver", "HDS" ) );
            root( "UPDATE " + DB + ".tblOptionen SET `Release` = 260" );
            assertNull( factory.testDBConnection( SERVER + DB, "", "root", "org.mariadb.jdbc.Driver", "HDS" ) );
        } finally {
            root( "DROP TABLE " + DB + ".tblOptionen" );
        }
    }

    @Test
    void registeredCommandIsReachedByName() throws Exception {
        jjServer.addUDS( "HDS", null, SERVER + DB, "root", "" );
        // Both prepareCommand variants build the same command, and getCallableStatement below
        // finds the command by the name given here.
        jjServer.addCommand( "NextNumber", new JavaCommandFactory() {
            @Override
            public JavaCommand prepareCommand( Connection con ) {
                return new NextNumberCommand( con );
            }

            @Override
            public JavaCommand prepareCommand( Connection con, int resultSetType, int resultSetConcurrency ) {
                return new NextNumberCommand( con );
            }
        } );
        try( Connection con = factory.getConnection(); CallableStatement command = factory.getCallableStatement( "NextNumber", con ) ) {
            // setInt keeps 41, and the query returns 41 + 1 = 42.
            command.setInt( 1, 41 );
            try( ResultSet rs = command.executeQuery() ) {
                assertTrue( rs.next() );
                assertEquals( 42, rs.getInt( 1 ) );
            }
            // A name with no registered command throws SQLException when it is looked up.
            assertThrows( SQLException.class, () -> factory.getCallableStatement( "Unknown", con ) );
        }
    }

    /** A command that answers the number after its parameter, from the database. */
    private static class NextNumberCommand extends JavaCommand {

        /**
         * The connection the JJServer passes in, on which executeQuery prepares its SELECT.
         */
        private final Connection con;

        /**
         * Holds the last value given to setInt, and the parameter index is not looked at.
         */
        private int              number;

        NextNumberCommand( Connection con ) {
            this.con = con;
        }

        @Override
        public void setInt( int parameterIndex, int x ) {
            number = x;
        }

        @Override
        public ResultSet executeQuery() throws SQLException {
            // The database adds one to the bound value, and the result set is returned open for
            // the caller to close, as the test does with try-with-resources.
            PreparedStatement ps = con.prepareStatement( "SELECT ? + 1" );
            ps.setInt( 1, number );
            return ps.executeQuery();
        }
    }
}
