/*
 * Registers on the shared plugin manager a request filter, a connection factory over a new
 * JJServer carrying a test command, an images connector, two entry points, a multicast service, an
 * application description and five servlets, starts the server from a properties file and checks
 * each answer over HTTP. Everything registered is unregistered in finally after the stop. The port
 * the start returns is kept in a field that uri, get and post use.
 */
package com.inet.helpdesk.plugin;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.servlet.Filter;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.inet.helpdesk.TestDatabase;
import com.inet.helpdesk.config.HelpDeskInstanceName;
import com.inet.helpdesk.core.data.ConnectionFactory;
import com.inet.helpdesk.core.data.ImagesConnector;
import com.inet.helpdesk.data.ConnectionFactoryImpl;
import com.inet.helpdesk.data.ImagesConnectorImpl;
import com.inet.helpdesk.plugin.process.OldProcessEntryPoint;
import com.inet.helpdesk.servlets.DictionariesServlet;
import com.inet.helpdesk.servlets.MulticastServlet;
import com.inet.helpdesk.servlets.konnekterproxy.KonnekterProxy;
import com.inet.helpdesk.servlets.rpc.RpcImagesServlet;
import com.inet.http.MDNSServletService;
import com.inet.http.PluginServlet;
import com.inet.jj.srv.JJServer;
import com.inet.jj.srv.JavaCommand;
import com.inet.jj.srv.JavaCommandFactory;
import com.inet.lib.json.Json;
import com.inet.plugin.ApplicationDescription;
import com.inet.plugin.ServerPluginManager;
import com.inet.plugin.ServerStart;
import com.inet.usersandgroups.api.user.LoginSettings;
import com.inet.usersandgroups.api.user.MutableUserData;
import com.inet.usersandgroups.api.user.UserAccountType;
import com.inet.usersandgroups.api.user.UserManager;

/**
 * The servlets, the request filter and the application description the plug-in registers, each answering through the
 * running start.
 */
class PluginServletsTest {

    /** Echoes the body of a request as the servlet reads it. */
    static class EchoServlet extends HttpServlet implements PluginServlet {

        private static final long serialVersionUID = 1L;

        @Override
        public String getPathSpec() {
            return "/echo";
        }

        @Override
        protected void doPost( HttpServletRequest req, HttpServletResponse resp ) throws IOException {
            resp.setContentType( "text/plain;charset=UTF-8" );
            // Only the first line of the body is echoed; the test's body has no line break.
            resp.getWriter().write( req.getReader().readLine() );
        }
    }

    /** A named command: "SELECT ? AS greeting, ? AS times" on the connection it is given. */
    static class GreetingCommand extends JavaCommandFactory {

        @Override
        public JavaCommand prepareCommand( Connection con ) {
            return new JavaCommand() {

                private String text;

                private int    times;

                @Override
                public void setString( int parameterIndex, String x ) {
                    text = x;
                }

                @Override
                public void setInt( int parameterIndex, int x ) {
                    times = x;
                }

                @Override
                public ResultSet executeQuery() throws SQLException {
                    // The statement is prepared on the connection that prepareCommand was given.
                    PreparedStatement st = con.prepareStatement( "SELECT ? AS greeting, ? AS times" );
                    st.setString( 1, "Hello " + text );
                    st.setInt( 2, times );
                    return st.executeQuery();
                }
            };
        }

        @Override
        public JavaCommand prepareCommand( Connection con, int resultSetType, int resultSetConcurrency ) {
            // Result set type and concurrency are ignored and the plain command is returned.
            return prepareCommand( con );
        }
    }

    /**
     * Set from the start's return value and read by uri for every request.
     */
    private int port;

    @Test
    void servletsAndFilterAnswerThroughTheStart( @TempDir Path dir ) throws Exception {
        ServerPluginManager spm = ServerPluginManager.getInstance();
        // KonnekterProxy reads this flag on each request; it is set to false near the end to get
        // the 503 answer.
        AtomicBoolean initialized = new AtomicBoolean( true );
        JJServer jjServer = new JJServer( 0, getClass().getClassLoader() );
        // The test database becomes the data source HDS of this server, on whose connections the
        // Greeting command runs.
        jjServer.addUDS( "HDS", null, TestDatabase.SERVER, "root", "" );
        jjServer.addCommand( "Greeting", new GreetingCommand() );
        ConnectionFactory factory = new ConnectionFactoryImpl( jjServer );
        Filter filter = new HelpDeskRequestFilter();
        ImagesConnector images = new ImagesConnectorImpl();
        PluginEntryPoint oldProcess = new OldProcessEntryPoint();
        // An entry point whose id is not among plugins.loaded; the client plug-in list below
        // leaves it out.
        PluginEntryPoint notLoaded = new PluginEntryPoint() {

            @Override
            public String getPluginId() {
                return "notloaded";
            }

            @Override
            public String getDisplayName() {
                return "-";
            }

            @Override
            public String getPath() {
                return "/";
            }
        };
        MDNSServletService multicast = new MulticastServlet();
        ApplicationDescription application = new HelpdeskApplicationDescription();
        List<PluginServlet> servlets = List.of( new EchoServlet(), new ClientPluginsServlet(), new DictionariesServlet(), new RpcImagesServlet(),
                                                new KonnekterProxy( initialized::get ) );
        spm.register( Filter.class, filter );
        spm.register( ConnectionFactory.class, factory );
        spm.register( ImagesConnector.class, images );
        spm.register( PluginEntryPoint.class, notLoaded );
        spm.register( PluginEntryPoint.class, oldProcess );
        spm.register( MDNSServletService.class, multicast );
        spm.register( ApplicationDescription.class, application );
        servlets.forEach( servlet -> spm.register( PluginServlet.class, servlet ) );
        // Port 0 lets the start pick a free port; plugins.loaded lists only ticketprocess, and
        // konnektor.port is the port the multicast answer reports.
        Files.writeString( dir.resolve( "hd.properties" ), "listener.port=0\nplugins.loaded=ticketprocess\nkonnektor.port=4711\n" );
        ServerStart start = new ServerStart();
        try {
            port = start.start( dir.resolve( "hd.properties" ) );

            // The root path answers with the application description, whose text starts with its
            // application line.
            assertTrue( get( "/", 200 ).startsWith( "application HelpDesk\n" ) );

            HttpResponse<String> echo = send( HttpRequest.newBuilder( uri( "/echo" ) ).header( "Content-Type", "text/plain" )
                                                         .POST( HttpRequest.BodyPublishers.ofString( "Grüße", StandardCharsets.UTF_8 ) ) );
            // The request names text/plain without charset, yet the umlauts must come back intact.
            assertEquals( "Grüße", echo.body(), "a body without charset is read as UTF-8" );

            // Only the loaded entry point is listed, with its display name and path.
            assertEquals( List.of( Map.of( "pluginId", "ticketprocess", "displayName", "Processes (former kind)", "path", "/ticketprocess/" ) ),
                          json( get( "/clientplugins", 200 ) ) );

            Map<?, ?> german = new Json().fromJson( get( "/dictionaries/de", 200 ), Map.class );
            assertEquals( "Prozesse (bisherige Art)", german.get( "clientplugins.oldprocess" ) );

            Map<?, ?> server = new Json().fromJson( get( "/multicast", 200 ), Map.class );
            assertEquals( HelpDeskInstanceName.get(), server.get( "name" ) );
            // The Json parser returns numbers as doubles, hence 4711.0 here and 2.0 in the command
            // result below.
            assertEquals( 4711.0, server.get( "port" ) );

            // The served icon must equal the classpath resource byte for byte and be sent as PNG;
            // an unknown image gives 404.
            HttpResponse<byte[]> icon = HttpClient.newHttpClient().send( HttpRequest.newBuilder( uri( "/rpcimages/user/helpdesk_64.png?size=64" ) ).build(),
                                                                          HttpResponse.BodyHandlers.ofByteArray() );
            assertEquals( 200, icon.statusCode() );
            assertEquals( "image/png", icon.headers().firstValue( "Content-Type" ).orElse( "" ) );
            assertArrayEquals( getClass().getResourceAsStream( "/com/inet/helpdesk/images/user/helpdesk_64.png" ).readAllBytes(), icon.body() );
            get( "/rpcimages/nothing.gif", 404 );

            // Without an Authorization header the command is refused with 401.
            assertEquals( 401, send( HttpRequest.newBuilder( uri( "/konnekter/Greeting" ) ).POST( HttpRequest.BodyPublishers.ofString( "[\"Ann\",2]" ) ) ).statusCode() );
            // Once this administrator account exists, the same request with post's Authorization
            // header succeeds.
            UserManager.getInstance().createUserAccount( UserAccountType.Administrator, new MutableUserData(), new LoginSettings( "system", "konnekter", null ) );
            assertEquals( Map.of( "columns", List.of( "greeting", "times" ), "rows", List.of( List.of( "Hello Ann", 2.0 ) ) ),
                          json( post( "/konnekter/Greeting", "[\"Ann\",2]", 200 ) ) );
            // An unknown command gives 404 with its name in the body, and a body that is not a
            // JSON array gives 400.
            assertTrue( post( "/konnekter/Unknown", "[]", 404 ).contains( "Unknown" ) );
            post( "/konnekter/Greeting", "\"Ann\"", 400 );
            initialized.set( false );
            // With the proxy's flag false, even a valid request gets 503.
            post( "/konnekter/Greeting", "[\"Ann\",2]", 503 );
        } finally {
            start.stop();
            spm.unregister( Filter.class, filter );
            spm.unregister( ConnectionFactory.class, factory );
            spm.unregister( ImagesConnector.class, images );
            spm.unregister( PluginEntryPoint.class, notLoaded );
            spm.unregister( PluginEntryPoint.class, oldProcess );
            spm.unregister( MDNSServletService.class, multicast );
            spm.unregister( ApplicationDescription.class, application );
            servlets.forEach( servlet -> spm.unregister( PluginServlet.class, servlet ) );
        }
    }

    private URI uri( String path ) {
        return URI.create( "http://localhost:" + port + path );
    }

    /**
     * Parses into plain objects, maps and lists, so the results can be compared with Map.of and
     * List.of.
     */
    private static Object json( String body ) {
        return new Json().fromJson( body, Object.class );
    }

    private static HttpResponse<String> send( HttpRequest.Builder request ) throws Exception {
        return HttpClient.newHttpClient().send( request.build(), HttpResponse.BodyHandlers.ofString( StandardCharsets.UTF_8 ) );
    }

    /**
     * Asserts the status, with the body as failure message, and returns the body.
     */
    private String get( String path, int status ) throws Exception {
        HttpResponse<String> response = send( HttpRequest.newBuilder( uri( path ) ) );
        assertEquals( status, response.statusCode(), response.body() );
        return response.body();
    }

    /**
     * Like get, but posts the body with a Basic Authorization header, which the konnekter requests
     * need after the account is made.
     */
    private String post( String path, String body, int status ) throws Exception {
        HttpResponse<String> response = send( HttpRequest.newBuilder( uri( path ) ).header( "Authorization", "Basic a29ubmVrdGVyOg==" )
                                                         .POST( HttpRequest.BodyPublishers.ofString( body ) ) );
        assertEquals( status, response.statusCode(), response.body() );
        return response.body();
    }
}
