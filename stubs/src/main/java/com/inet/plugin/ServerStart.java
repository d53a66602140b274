/*
 * The host's part of starting the server (the host framework is not in this repository): it reads
 * the settings file, loads the plug-in classes named there by name, runs their life cycle and
 * serves the registered servlets and the configuration service methods (/config/service/<name>)
 * over HTTP until it is stopped.
 */
package com.inet.plugin;

import java.io.IOException;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;

import com.inet.config.ConfigKey;
import com.inet.config.Configuration;
import com.inet.config.ConfigurationManager;
import com.inet.http.ClientMessageException;
import com.inet.http.PluginServlet;
import com.inet.lib.json.Json;
import com.inet.remote.gui.angular.ConfigAngularApplicationServlet;
import com.inet.remote.gui.angular.ServiceMethod;

/**
 * Starts the server with a settings file.
 */
public class ServerStart {

    /** The setting that names the plug-in classes to load, separated by ';'. */
    public static final String PLUGIN_CLASSES = "plugins.classes";

    /** The setting that names the plug-ins that count as loaded, separated by ';'. */
    public static final String PLUGINS_LOADED = "plugins.loaded";

    private final List<ServerPlugin> plugins = new ArrayList<>();

    private final List<String>       messages = new ArrayList<>();

    private Server                   server;

    /**
     * Starts the server and waits until it is stopped.
     * @param args the path of the settings file, "helpdesk.properties" if none is given
     * @throws Exception if the server can not start
     */
    public static void main( String[] args ) throws Exception {
        ServerStart start = new ServerStart();
        start.start( Paths.get( args.length > 0 ? args[0] : "helpdesk.properties" ) );
        start.server.join();
    }

    /**
     * Reads the settings, loads and starts the plug-ins and serves HTTP.
     * @param settings the settings file
     * @return the HTTP port
     * @throws Exception if the server can not start
     */
    public int start( Path settings ) throws Exception {
        Configuration config = new Configuration( settings );
        ConfigurationManager.getInstance().setCurrent( config );
        ServerPluginManager spm = ServerPluginManager.getInstance();
        spm.setLoadedPlugins( split( config.get( PLUGINS_LOADED ) ) );
        for( String className : split( config.get( PLUGIN_CLASSES ) ) ) {
            load( className, spm );
        }
        for( ServerPlugin plugin : plugins ) {
            plugin.preInit( spm.getPluginDescription( plugin.getClass().getAnnotation( PluginInfo.class ).id() ) );
        }
        if( spm.isPluginLoaded( "configuration" ) && spm.get( ConfigAngularApplicationServlet.class ).isEmpty() ) {
            spm.register( ConfigAngularApplicationServlet.class, new ConfigAngularApplicationServlet() );
        }
        HelpProviderContainer help = new HelpProviderContainer();
        for( ServerPlugin plugin : plugins ) {
            plugin.registerHelp( help );
        }
        for( ServerPlugin plugin : plugins ) {
            plugin.registerExtension( spm );
        }
        for( ServerPlugin plugin : plugins ) {
            plugin.init( spm );
        }
        spm.setState( ServerPluginManager.ServerPluginManagerState.RUNNING );
        return serve( spm, Integer.parseInt( config.get( ConfigKey.LISTENER_PORT ) ) );
    }

    private void load( String className, ServerPluginManager spm ) {
        try {
            Class<?> pluginClass = Class.forName( className );
            PluginInfo info = pluginClass.getAnnotation( PluginInfo.class );
            plugins.add( (ServerPlugin)pluginClass.getDeclaredConstructor().newInstance() );
            spm.addPlugin( new ServerPluginDescription( info.id(), info.version() ), info.flags().contains( "core" ) );
            log( "loaded plug-in " + info.id() + " (" + className + ")" );
        } catch( ReflectiveOperationException | LinkageError e ) {
            log( "cannot load plug-in class " + className + ": " + e );
        }
    }

    private int serve( ServerPluginManager spm, int port ) throws Exception {
        server = new Server( port );
        ServletContextHandler context = new ServletContextHandler( ServletContextHandler.SESSIONS );
        for( PluginServlet servlet : spm.get( PluginServlet.class ) ) {
            context.addServlet( new ServletHolder( servlet ), servlet.getPathSpec() + "/*" );
        }
        context.addServlet( new ServletHolder( new HttpServlet() {
            @Override
            protected void doPost( HttpServletRequest req, HttpServletResponse resp ) throws IOException {
                runServiceMethod( spm, req, resp );
            }
        } ), "/config/service/*" );
        context.addServlet( new ServletHolder( new HttpServlet() {
            @Override
            protected void doGet( HttpServletRequest req, HttpServletResponse resp ) throws IOException {
                resp.setContentType( "text/plain;charset=UTF-8" );
                resp.getWriter().println( String.join( "\n", messages ) );
            }
        } ), "/" );
        server.setHandler( context );
        server.start();
        int actualPort = ( (org.eclipse.jetty.server.ServerConnector)server.getConnectors()[0] ).getLocalPort();
        log( "serving HTTP on port " + actualPort );
        return actualPort;
    }

    /**
     * Runs the configuration service method that the path names: the JSON body is converted to the
     * method's input type, the answer is written as JSON; a ClientMessageException gives status 400
     * with its message as text.
     */
    @SuppressWarnings( { "unchecked", "rawtypes" } )
    private static void runServiceMethod( ServerPluginManager spm, HttpServletRequest req, HttpServletResponse resp ) throws IOException {
        String name = req.getPathInfo() == null ? "" : req.getPathInfo().substring( 1 );
        ServiceMethod method = null;
        for( ConfigAngularApplicationServlet app : spm.get( ConfigAngularApplicationServlet.class ) ) {
            method = method != null ? method : app.getServiceMethod( name );
        }
        if( method == null ) {
            resp.sendError( HttpServletResponse.SC_NOT_FOUND, "no service method " + name );
            return;
        }
        String body = new String( req.getInputStream().readAllBytes(), StandardCharsets.UTF_8 );
        Type inputType = Object.class;
        for( Class<?> c = method.getClass(); c != null; c = c.getSuperclass() ) {
            if( c.getGenericSuperclass() instanceof ParameterizedType && ( (ParameterizedType)c.getGenericSuperclass() ).getRawType() == ServiceMethod.class ) {
                inputType = ( (ParameterizedType)c.getGenericSuperclass() ).getActualTypeArguments()[0];
                break;
            }
        }
        Object output;
        try {
            output = method.invoke( req, resp, inputType == Void.class || body.isBlank() ? null : new Json().fromJson( body, inputType ) );
        } catch( ClientMessageException e ) {
            resp.setStatus( HttpServletResponse.SC_BAD_REQUEST );
            resp.setContentType( "text/plain;charset=UTF-8" );
            resp.getWriter().write( e.getMessage() );
            return;
        }
        resp.setContentType( "application/json;charset=UTF-8" );
        resp.getWriter().write( new Json().toJson( output ) );
    }

    /**
     * Stops the HTTP server.
     * @throws Exception if stopping fails
     */
    public void stop() throws Exception {
        if( server != null ) {
            server.stop();
        }
    }

    private void log( String message ) {
        messages.add( message );
        System.out.println( message );
    }

    private static List<String> split( String value ) {
        List<String> list = new ArrayList<>();
        if( value != null ) {
            Arrays.stream( value.split( ";" ) ).map( String::trim ).filter( s -> !s.isEmpty() ).forEach( list::add );
        }
        return list;
    }
}
