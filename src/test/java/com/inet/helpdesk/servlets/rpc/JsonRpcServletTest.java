/*
 * Registers a JSON RPC servlet and a packet handler for the small Greeter interface, starts a
 * server on a free port, and posts raw JSON bodies to check each status code and body. The test's
 * own user is created only after the unauthenticated 401 check. The AtomicBoolean is the servlet's
 * readiness supplier, and setting it to false at the end produces 503. The finally block stops the
 * server and unregisters both extensions even when an assertion fails.
 */
package com.inet.helpdesk.servlets.rpc;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.inet.helpdesk.core.servlets.rpc.PacketHandler;
import com.inet.helpdesk.core.servlets.rpc.ProxyPacketHandler;
import com.inet.http.PluginServlet;
import com.inet.plugin.ServerPluginManager;
import com.inet.plugin.ServerStart;
import com.inet.usersandgroups.api.user.LoginSettings;
import com.inet.usersandgroups.api.user.MutableUserData;
import com.inet.usersandgroups.api.user.UserAccountType;
import com.inet.usersandgroups.api.user.UserManager;

/**
 * A JSON RPC call through the running start reaches the packet handler registered for the remote interface it
 * names; a call without signed-in user, unknown names, unfitting arguments, a failing method and a server still
 * starting give an error status.
 */
class JsonRpcServletTest {

    /** A remote interface as the desktop client calls it. */
    public interface Greeter {

        /**
         * @param names the names
         * @param times how often
         * @return the greeting
         * @throws IOException if there are no names
         */
        String greet( List<String> names, int times ) throws IOException;
    }

    /** Its handler. */
    public static class GreeterHandler extends ProxyPacketHandler implements Greeter {

        /**
         * Joins the names with "+" and repeats the greeting; ["a","b"] with 2 gives "Hi a+b! Hi
         * a+b! ", trimmed to "Hi a+b! Hi a+b!". An empty list throws, which the test expects as
         * 500 with the message as the body.
         */
        @Override
        public String greet( List<String> names, int times ) throws IOException {
            if( names.isEmpty() ) {
                throw new IOException( "nobody to greet" );
            }
            return ( "Hi " + String.join( "+", names ) + "! " ).repeat( times ).trim();
        }

        /**
         * The servlet matches the interface name in the path to this value to find the handler.
         */
        @Override
        public Class<?> getRemoteInterface() {
            return Greeter.class;
        }
    }

    /**
     * Set from start's return value before any request is sent.
     */
    private int port;

    @Test
    void callReachesTheHandlerOfTheRemoteInterface( @TempDir Path dir ) throws Exception {
        ServerPluginManager spm = ServerPluginManager.getInstance();
        // Starts as true so every call answers normally until the last check.
        AtomicBoolean initialized = new AtomicBoolean( true );
        PluginServlet servlet = new JsonRpcServlet( initialized::get );
        PacketHandler handler = new GreeterHandler();
        spm.register( PluginServlet.class, servlet );
        spm.register( PacketHandler.class, handler );
        Files.writeString( dir.resolve( "hd.properties" ), "listener.port=0\n" );
        ServerStart start = new ServerStart();
        try {
            port = start.start( dir.resolve( "hd.properties" ) );
            String greeter = Greeter.class.getName();
            // No user has been created yet, and this request carries no header; 401 is expected.
            assertEquals( 401, send( greeter + "/greet", "[[\"a\"],1]", null ).statusCode() );
            UserManager.getInstance().createUserAccount( UserAccountType.Administrator, new MutableUserData(), new LoginSettings( "system", "rpc", null ) );
            // The String result comes back as a JSON string, quotes included.
            assertEquals( "\"Hi a+b! Hi a+b!\"", call( greeter + "/greet", "[[\"a\",\"b\"],2]", 200 ) );
            assertEquals( "nobody to greet", call( greeter + "/greet", "[[],1]", 500 ) );
            // Too few arguments, and then a string where the list belongs, both expect 400.
            call( greeter + "/greet", "[[\"a\"]]", 400 );
            call( greeter + "/greet", "[\"a\",1]", 400 );
            // An unknown method and an interface with no registered handler both expect 404, with
            // the reason as the body.
            assertEquals( greeter + " has no method wave", call( greeter + "/wave", "", 404 ) );
            assertEquals( "No packet handler java.lang.Runnable", call( "java.lang.Runnable/run", "", 404 ) );
            // With the supplier now false, the same valid call expects 503.
            initialized.set( false );
            call( greeter + "/greet", "[[\"a\"],1]", 503 );
        } finally {
            start.stop();
            spm.unregister( PluginServlet.class, servlet );
            spm.unregister( PacketHandler.class, handler );
        }
    }

    private HttpResponse<String> send( String path, String json, String authorization ) throws Exception {
        // Posts the JSON body to /jsonrpc/ plus the given path; a null authorization sends no
        // header.
        HttpRequest.Builder request = HttpRequest.newBuilder( URI.create( "http://localhost:" + port + "/jsonrpc/" + path ) ).POST( HttpRequest.BodyPublishers.ofString( json ) );
        if( authorization != null ) {
            request.header( "Authorization", authorization );
        }
        return HttpClient.newHttpClient().send( request.build(), HttpResponse.BodyHandlers.ofString() );
    }

    /** Calls as the signed-in user "rpc". */
    private String call( String path, String json, int status ) throws Exception {
        // Sends a fixed Basic header and fails with the body as the message if the status differs.
        HttpResponse<String> response = send( path, json, "Basic cnBjOg==" );
        assertEquals( status, response.statusCode(), response.body() );
        return response.body();
    }
}
