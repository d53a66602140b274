/*
 * Runs an embedded Jetty server on a free local port with the given servlets. A filter signs in
 * the account held in user for each request and signs it out again after the request. get and post
 * send requests to the local port with a new HttpClient each time. Callers construct the server,
 * set user as needed, send requests and then close the server to stop it.
 */
package com.inet.helpdesk.config;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.EnumSet;

import javax.servlet.DispatcherType;
import javax.servlet.Filter;
import javax.servlet.http.HttpServlet;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.FilterHolder;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;

import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserManager;

/**
 * Serves servlets of the start (under the same paths) to requests signed in as a given user, which the
 * tests set for each request here.
 */
final class SignedInServer implements AutoCloseable {

    /**
     * Port 0 lets the system choose a free port; uri reads the actual port from the connector
     * after the start.
     */
    private final Server server = new Server( 0 );

    /** The user of the following requests, null for none. */
    volatile UserAccount user;

    /**
     * @param pathsAndServlets path spec and servlet, alternating
     */
    SignedInServer( Object... pathsAndServlets ) throws Exception {
        ServletContextHandler context = new ServletContextHandler();
        // Arguments come in pairs: a path spec at an even index and its servlet after it. An odd
        // count ends in ArrayIndexOutOfBoundsException, and wrong types end in ClassCastException.
        for( int i = 0; i < pathsAndServlets.length; i += 2 ) {
            context.addServlet( new ServletHolder( (HttpServlet)pathsAndServlets[i + 1] ), (String)pathsAndServlets[i] );
        }
        context.addFilter( new FilterHolder( (Filter)( request, response, chain ) -> {
            // user is read anew for each request; it is volatile, so a value set on the test
            // thread is seen on Jetty's request threads.
            UserManager.getInstance().setCurrentUserAccount( user );
            try {
                chain.doFilter( request, response );
            } finally {
                // Cleared in finally, so a pooled Jetty thread does not keep the user for a later
                // request, even when the servlet throws.
                UserManager.getInstance().setCurrentUserAccount( null );
            }
        } ), "/*", EnumSet.of( DispatcherType.REQUEST ) );
        server.setHandler( context );
        // Started in the constructor, so the connector has its local port before any get or post.
        server.start();
    }

    HttpResponse<byte[]> get( String path ) throws Exception {
        return send( HttpRequest.newBuilder( uri( path ) ).build() );
    }

    HttpResponse<byte[]> post( String path, String json ) throws Exception {
        return send( HttpRequest.newBuilder( uri( path ) ).POST( HttpRequest.BodyPublishers.ofString( json ) ).build() );
    }

    private URI uri( String path ) {
        // The first connector is the one created by Server(0).
        return URI.create( "http://127.0.0.1:" + ( (ServerConnector)server.getConnectors()[0] ).getLocalPort() + path );
    }

    private static HttpResponse<byte[]> send( HttpRequest request ) throws Exception {
        // The body is kept as bytes, so callers can decode image responses as well as text.
        return HttpClient.newHttpClient().send( request, HttpResponse.BodyHandlers.ofByteArray() );
    }

    @Override
    public void close() throws Exception {
        server.stop();
    }
}
