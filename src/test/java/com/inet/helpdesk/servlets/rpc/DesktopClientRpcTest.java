/*
 * Starts a real server on a free port for each test and drives the desktop client's remote
 * interfaces through HTTP POST calls to the JSON RPC servlet. setUp creates a fresh database and
 * registers the user fields, user manager factory, translation connector, default values manager,
 * server packet handler, database writer and servlet. It also creates the signed-in administrator
 * "carl" and writes client.cfg and hd.properties into a temporary directory before starting. Each
 * call posts its arguments as a JSON array with Basic authentication. Results are checked in
 * response bodies, the registered connectors and direct SQL queries. tearDown stops the server
 * before it removes every registration.
 */
package com.inet.helpdesk.servlets.rpc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.inet.helpdesk.TestDatabase;
import com.inet.helpdesk.core.data.ConnectionCreationListener;
import com.inet.helpdesk.core.data.ServerDataConnector;
import com.inet.helpdesk.core.data.TranslationTextConnector;
import com.inet.helpdesk.core.servlets.rpc.PacketHandler;
import com.inet.helpdesk.core.ticketmanager.fields.DefaultValuesManager;
import com.inet.helpdesk.data.ConnectionFactoryImpl;
import com.inet.helpdesk.data.DbWriterImpl;
import com.inet.helpdesk.data.ServerDataConnectorImpl;
import com.inet.helpdesk.data.TranslationTextConnectorImpl;
import com.inet.helpdesk.server.ServerPacketHandler;
import com.inet.helpdesk.shared.communication.DbWriter;
import com.inet.helpdesk.shared.communication.ServerDataAccess;
import com.inet.helpdesk.ticketmanager.internal.DefaultValueManagerImpl;
import com.inet.helpdesk.usersandgroups.HDUsersAndGroups;
import com.inet.helpdesk.usersandgroups.user.HelpDeskUserManagerFactory;
import com.inet.http.PluginServlet;
import com.inet.lib.json.Json;
import com.inet.plugin.ServerPluginManager;
import com.inet.plugin.ServerStart;
import com.inet.usersandgroups.api.UserField;
import com.inet.usersandgroups.api.UserManagerFactory;
import com.inet.usersandgroups.api.user.LoginSettings;
import com.inet.usersandgroups.api.user.MutableUserData;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserAccountType;
import com.inet.usersandgroups.api.user.UserManager;

import srv.ServerUtilities;

/**
 * The packet handlers of the desktop client, joined as the plug-in joins them and called over the JSON RPC servlet
 * of the running start by a signed-in user.
 */
class DesktopClientRpcTest {

    /**
     * The same name is used by TestDatabase.create and by query, which connects to the server URL
     * plus this name.
     */
    private static final String  DB       = "hd_test_cm_rpc";

    /**
     * Pairs of extension type and instance, in registration order, so tearDown can unregister
     * exactly what setUp added.
     */
    private final List<Object[]> registered = new ArrayList<>();

    private TestDatabase         db;

    private ServerStart          start;

    /**
     * The port reported by ServerStart; listener.port=0 in hd.properties leaves the choice to the
     * server.
     */
    private int                  port;

    /**
     * Kept so the test can read spezFeld_Def after the updateSetting call.
     */
    private DefaultValueManagerImpl defaults;

    /**
     * Every registration must go through this helper, or tearDown will not remove it.
     */
    private <T> void register( Class<T> type, T extension ) {
        ServerPluginManager.getInstance().register( type, extension );
        registered.add( new Object[] { type, extension } );
    }

    @BeforeEach
    void setUp( @TempDir Path dir ) throws Exception {
        db = TestDatabase.create( DB );
        HDUsersAndGroups.getUserFieldsForRegistration().forEach( field -> register( UserField.class, field ) );
        register( UserManagerFactory.class, new HelpDeskUserManagerFactory() );
        ( (ConnectionCreationListener)UserManager.getInstance() ).connectionCreated();
        register( TranslationTextConnector.class, new TranslationTextConnectorImpl( db.getFactory() ) );
        defaults = new DefaultValueManagerImpl();
        register( DefaultValuesManager.class, defaults );
        // as the plug-in registers the writer and the server data
        ConnectionFactoryImpl connectionFactory = new ConnectionFactoryImpl( ServerUtilities.getJJServer() );
        // Overrides getConnection so the server data connector reads from the test database's
        // factory.
        ServerDataConnector serverData = new ServerDataConnectorImpl( ServerUtilities.getJJServer() ) {

            @Override
            public java.sql.Connection getConnection() throws java.sql.SQLException {
                return db.getFactory().getConnection();
            }
        };
        // The one handler is registered both as PacketHandler and as ServerDataAccess, so calls
        // naming ServerDataAccess reach it; the writer below is registered the same way for
        // DbWriter.
        ServerPacketHandler serverPacketHandler = new ServerPacketHandler( connectionFactory, serverData );
        register( PacketHandler.class, serverPacketHandler );
        register( ServerDataAccess.class, serverPacketHandler );
        DbWriterImpl writer = new DbWriterImpl();
        register( PacketHandler.class, writer );
        register( DbWriter.class, writer );
        // The readiness supplier always answers true, so the servlet treats the server as
        // initialized.
        register( PluginServlet.class, new JsonRpcServlet( () -> true ) );

        MutableUserData carl = new MutableUserData();
        carl.put( HDUsersAndGroups.FIELD_ROOM, "C1" );
        // Login "system"/"carl" is the user every call in the tests signs in as; room C1 is set
        // through the HelpDesk room field.
        UserManager.getInstance().createUserAccount( UserAccountType.Administrator, carl, new LoginSettings( "system", "carl", null ) );
        Files.writeString( dir.resolve( "client.cfg" ), "columns=3" );
        // Backslashes are turned into slashes because a properties file reads a backslash as an
        // escape, which would spoil a Windows path.
        Files.writeString( dir.resolve( "hd.properties" ), "listener.port=0\nappdata.location=" + dir.toString().replace( '\\', '/' ) + "\n" );
        start = new ServerStart();
        port = start.start( dir.resolve( "hd.properties" ) );
    }

    @AfterEach
    void tearDown() throws Exception {
        // Stops the server before unregistering, so no request reaches a handler that is being
        // removed.
        start.stop();
        for( Object[] entry : registered ) {
            // The unchecked cast to Class<Object> lets the stored pair match unregister's generic
            // signature.
            ServerPluginManager.getInstance().unregister( (Class<Object>)entry[0], entry[1] );
        }
        db.close();
    }

    private HttpResponse<String> call( String user, Class<?> remote, String method, Object... arguments ) throws Exception {
        // The path is the fully qualified interface name plus the method name, and the body is the
        // argument array as JSON.
        HttpRequest.Builder request = HttpRequest.newBuilder( URI.create( "http://localhost:" + port + "/jsonrpc/" + remote.getName() + "/" + method ) )
                                                 .POST( HttpRequest.BodyPublishers.ofString( new Json().toJson( arguments ) ) );
        if( user != null ) {
            // The password is always "pw"; a null user sends no header, which is how the 401 case
            // is produced.
            request.header( "Authorization", "Basic " + Base64.getEncoder().encodeToString( ( user + ":pw" ).getBytes( StandardCharsets.UTF_8 ) ) );
        }
        return HttpClient.newHttpClient().send( request.build(), HttpResponse.BodyHandlers.ofString() );
    }

    /**
     * Joins rows with newlines, with the first two columns of each row joined by '|'; an SQL NULL
     * prints as "null", as in "Ames|1\nnull|0".
     */
    private static String query( String sql ) throws Exception {
        try( java.sql.Connection con = java.sql.DriverManager.getConnection( TestDatabase.SERVER + DB, "root", "" );
                        java.sql.ResultSet rs = con.createStatement().executeQuery( sql ) ) {
            StringBuilder rows = new StringBuilder();
            while( rs.next() ) {
                rows.append( rows.length() > 0 ? "\n" : "" ).append( rs.getString( 1 ) ).append( '|' ).append( rs.getString( 2 ) );
            }
            return rows.toString();
        }
    }

    @Test
    void dbWriterWritesUsersLabelsAndSettings() throws Exception {
        // Ann has no login, so her ID is used only as data in the calls below.
        UserAccount ann = UserManager.getInstance().createUserAccount( UserAccountType.Administrator, new MutableUserData() );
        int annID = HDUsersAndGroups.getUserID( ann ).intValue();
        int carlID = HDUsersAndGroups.getUserID( UserManager.getInstance().findActiveUserAccount( "system", "carl" ) ).intValue();

        // The arguments are the field map, "PC1" and 1; the comma-separated emails are expected
        // back joined by a semicolon.
        String written = call( "carl", DbWriter.class, "writeUserData", Map.of( "usrId", annID, "lastname", "Ames", "email", "ann@x.test, a@x.test" ), "PC1", 1 ).body();
        assertTrue( written.contains( "\"lastname\":\"Ames\"" ) && written.contains( "\"email\":\"ann@x.test;a@x.test\"" ), written );
        // a new user is one named user more than the licence grants
        HttpResponse<String> refused = call( "carl", DbWriter.class, "writeUserData", Map.of( "lastname", "New" ), "PC1", 1 );
        // The refused write surfaces as HTTP 500, with the exception message as the body.
        assertEquals( 500, refused.statusCode() );
        assertTrue( refused.body().startsWith( "license check failed" ), refused.body() );

        assertEquals( 200, call( "carl", DbWriter.class, "changeUsersData", "Abteilung", "IT", new int[] { annID, carlID }, 1 ).statusCode() );
        // Of the IDs 4711 and annID, only annID comes back, so the answer lists just the users
        // that were deactivated.
        assertEquals( "[" + annID + "]", call( "carl", DbWriter.class, "deactivateUsers", new int[] { annID, 4711 }, 1 ).body() );
        // Descending UsrID puts ann, created after carl, first: last name Ames and geloescht 1,
        // then carl with no last name and geloescht 0, both in department IT.
        assertEquals( "Ames|1\nnull|0", query( "SELECT Nachname, geloescht FROM tblUser WHERE Abteilung = 'IT' ORDER BY UsrID DESC" ) );

        assertEquals( 200, call( "carl", DbWriter.class, "updateLabelSettings", 43, "Raum", "de" ).statusCode() );
        // Label 43 with "Raum" in "de" is expected to appear as the translation of UF_room in the
        // helpdesk texts.
        assertEquals( "{de=Raum}", ServerPluginManager.getInstance().getSingleInstance( TranslationTextConnector.class ).getTranslationTexts( "helpdesk", "UF_room" ).toString() );
        // The setting is changed straight in the database; updateSetting 13 must then read
        // Selektion 2 into the defaults manager.
        TestDatabase.execute( "UPDATE " + DB + ".tblSettings SET Selektion = 2 WHERE SetID = 13" );
        assertEquals( 200, call( "carl", DbWriter.class, "updateSetting", 13 ).statusCode() );
        assertEquals( 2, defaults.spezFeld_Def );
    }

    @Test
    void clientSettingsOrdersAndFilesAnswerTheSignedInUser() throws Exception {
        // Bundle 1 has status 100 and bundle 2 has status 300; only ticket 1 is expected among the
        // open orders.
        TestDatabase.execute( "INSERT INTO " + DB + ".tblBuendel ( BunID, Status ) VALUES ( 1, 100 ), ( 2, 300 )",
                              "INSERT INTO " + DB + ".tblAuftraege ( AufID, BunID, ResID, UsrID, DerBetreff ) VALUES ( 1, 1, 0, 5, 'Open' ), ( 2, 2, 0, 5, 'Closed' )" );
        // Without an Authorization header the servlet answers 401 before any handler runs.
        assertEquals( 401, call( null, ServerDataAccess.class, "getClientSettings" ).statusCode() );

        Map<String, String> settings = new Json().fromJson( call( "carl", ServerDataAccess.class, "getClientSettings" ).body(), Map.class, String.class, String.class );
        assertEquals( "TicketID", settings.get( "TicketID" ) );
        // The settings carry a maximum user count of "0", and the DBaccess key is not sent.
        assertEquals( "0", settings.get( "license.maxusers" ) );
        assertFalse( settings.containsKey( "DBaccess" ) );
        // Each open order is an array of AufID, BunID, Status, ResID, UsrID and DerBetreff, here
        // 1, 1, 100, 0, 5 and "Open".
        assertEquals( "[[1,1,100,0,5,\"Open\"]]", call( "carl", ServerDataAccess.class, "getOpenOrders" ).body() );
        // The file's bytes come back as Json encodes a byte array, which is compared with encoding
        // the same bytes directly.
        assertEquals( new Json().toJson( "columns=3".getBytes( StandardCharsets.UTF_8 ) ), call( "carl", ServerDataAccess.class, "getFile", "client.cfg" ).body() );
        // A name that climbs out of the directory with ".." is refused with 500.
        assertEquals( 500, call( "carl", ServerDataAccess.class, "getFile", "../hd.properties" ).statusCode() );
    }
}
