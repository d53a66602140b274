/*
 * Tests the plug-in's database connectors against one test database that is filled once before all
 * tests: three tickets in tblBuendel (two with status 100, one with 300) and two search-result
 * rows under SearchID 7. All tests share these rows, so the statistics, maintenance and
 * value-provider checks depend on exactly this data. The database is closed after the last test.
 */
package com.inet.helpdesk.data;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.inet.helpdesk.TestDatabase;
import com.inet.helpdesk.core.data.ServerValuesConnector;
import com.inet.helpdesk.core.data.valueprovider.CategoryByIDValueProvider;
import com.inet.helpdesk.data.valueprovider.QueryValueProvider;
import com.inet.helpdesk.shared.util.SqlUtilities;
import com.inet.jj.srv.JJServer;
import com.inet.plugin.ServerPluginManager;

/**
 * The connectors of the plug-in to the HelpDesk database: server data, ticket statistics, maintenance, the query
 * value providers and the SQL of the database type.
 */
class DataConnectorsTest {

    /**
     * The test database's name, which the server data connector test also appends to the server
     * URL for its data source.
     */
    private static final String DB = "hd_test_pb_data";

    /**
     * Shared by all tests; created in createDatabase and closed in dropDatabase.
     */
    private static TestDatabase db;

    @BeforeAll
    static void createDatabase() throws Exception {
        db = TestDatabase.create( DB );
        try( Connection con = db.getFactory().getConnection(); Statement st = con.createStatement() ) {
            // The statuses 100, 300 and 100 give the counts {100=2, 300=1} that the statistics
            // test expects.
            st.executeUpdate( "INSERT INTO tblBuendel (BunID, Status, Bearbeiter) VALUES (1, 100, 'Ann'), (2, 300, 'Bob'), (3, 100, 'Cid')" );
            // Two rows under one search, so the first deletion reports 2 and a repeated deletion
            // reports 0.
            st.executeUpdate( "INSERT INTO tblSearchresult (SearchID, BunID) VALUES (7, 1), (7, 3)" );
        }
    }

    @AfterAll
    static void dropDatabase() throws Exception {
        db.close();
    }

    @Test
    void serverDataConnectorStartsOnlyWithItsDatabase() throws Exception {
        // Before a data source named HDS exists, init leaves the connector uninitialized; once the
        // source is added, a second init initializes it.
        JJServer jjServer = new JJServer( 0, getClass().getClassLoader() );
        ServerDataConnectorImpl connector = new ServerDataConnectorImpl( jjServer );
        connector.init();
        assertFalse( connector.isInitialized(), "no HelpDesk data source" );
        // Points the HDS data source at the test database as root, so the second init can find it.
        jjServer.addUDS( "HDS", null, TestDatabase.SERVER + DB, "root", "" );
        connector.init();
        assertTrue( connector.isInitialized() );

        Connection con = connector.getConnection();
        Statement st = con.createStatement();
        ResultSet rs = st.executeQuery( "SELECT COUNT(*) FROM tblBuendel" );
        // closeAll closes the result set, the statement and the connection in one call, as the
        // next assertion checks. The call with three nulls checks that it accepts nulls without
        // throwing.
        ServerDataConnectorImpl.closeAll( con, st, rs );
        assertTrue( rs.isClosed() && st.isClosed() && con.isClosed() );
        ServerDataConnectorImpl.closeAll( null, null, null );
    }

    @Test
    void ticketsAreCountedByStatusAndSearchResultsDeleted() throws Exception {
        // Counted from the shared rows: status 100 twice and status 300 once.
        assertEquals( Map.of( 100, 2, 300, 1 ), new StatisticsConnectorImpl().getTicketCountsByStatus() );
        MaintenanceConnectorImpl maintenance = new MaintenanceConnectorImpl( db.getFactory() );
        // The first call removes both rows of search 7 and returns 2; the second finds nothing and
        // returns 0.
        assertEquals( 2, maintenance.deleteSearchResults() );
        assertEquals( 0, maintenance.deleteSearchResults() );
    }

    @Test
    void queryValueProvidersReadTheirValues() {
        ServerPluginManager spm = ServerPluginManager.getInstance();
        // Reads BunID and Bearbeiter in descending id order, so the keys are expected in the order
        // "3", "2", "1", with the ids as strings.
        QueryValueProvider names = new QueryValueProvider( "USERDATA_FREIFELD1", "SELECT BunID, Bearbeiter FROM tblBuendel ORDER BY BunID DESC" );
        // A query on a missing table; its provider is expected to give an empty map instead of
        // throwing.
        QueryValueProvider broken = new QueryValueProvider( "USERDATA_FREIFELD2", "SELECT nothing FROM tblNothing" );
        CategoryByIDValueProvider categories = new CategoryByIDValueProvider( "TICKETDATA_CATEGORYID" );
        spm.register( ServerValuesConnector.ValueProvider.class, names );
        spm.register( ServerValuesConnector.ValueProvider.class, categories );
        spm.register( ServerValuesConnector.ValueProvider.class, broken );
        try {
            // getQueryValueProviders is expected to return only the QueryValueProvider instances,
            // in registration order, and to skip the category provider registered between them.
            assertEquals( List.of( names, broken ), QueryValueProvider.getQueryValueProviders() );
            assertEquals( List.of( "3", "2", "1" ), List.copyOf( names.getValues().keySet() ) );
            assertEquals( "Cid", names.getValues().get( "3" ) );
            assertTrue( broken.getValues().isEmpty() );
        } finally {
            spm.unregister( ServerValuesConnector.ValueProvider.class, names );
            spm.unregister( ServerValuesConnector.ValueProvider.class, categories );
            spm.unregister( ServerValuesConnector.ValueProvider.class, broken );
        }
    }

    @Test
    void sqlOfTheDatabaseTypeRuns() throws Exception {
        // For database type 4 the limit and concatenation must run on the test database: '#' is
        // joined to Bearbeiter, and the first two rows by BunID give "#Ann", then one more row and
        // no third.
        SqlUtilities sql = new SqlUtilities( 4 );
        try( Connection con = db.getFactory().getConnection(); Statement st = con.createStatement();
                        ResultSet rs = st.executeQuery( sql.limit( "SELECT " + sql.concat( "'#'", "Bearbeiter" ) + " FROM tblBuendel ORDER BY BunID", 2 ) ) ) {
            assertTrue( rs.next() );
            assertEquals( "#Ann", rs.getString( 1 ) );
            assertTrue( rs.next() );
            assertFalse( rs.next() );
        }
        // For type 2 the limit is written as TOP n right after SELECT.
        assertEquals( "SELECT TOP 2 a FROM t", new SqlUtilities( 2 ).limit( "SELECT a FROM t", 2 ) );
    }
}
