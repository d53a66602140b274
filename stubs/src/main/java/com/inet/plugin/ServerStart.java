/*
 * The host's part of starting the server (the host framework is not in this repository): it reads
 * the settings file, loads the plug-in classes named there by name, runs their life cycle, creates
 * or updates the database (before the plug-ins' init) and serves the registered servlets over HTTP
 * until it is stopped.
 */
package com.inet.plugin;

import java.io.IOException;
import java.io.InputStream;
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
import com.inet.config.ConfigValue;
import com.inet.config.Configuration;
import com.inet.config.ConfigurationManager;
import com.inet.helpdesk.config.DatabaseConfigInfo;
import com.inet.helpdesk.config.DatabaseConfigInfoList;
import com.inet.helpdesk.config.HDConfigKeys;
import com.inet.helpdesk.core.data.ConnectionCreationListener;
import com.inet.helpdesk.core.data.DBUpdateBackdoor;
import com.inet.http.PluginServlet;
import com.inet.lib.io.SupplierWithIOException;
import com.inet.pool.PoolDriver;

/**
 * Starts the server with a settings file.
 */
public class ServerStart {

    /** The setting that names the plug-in classes to load, separated by ';'. */
    public static final String PLUGIN_CLASSES = "plugins.classes";

    /** The setting that names the plug-ins that count as loaded, separated by ';'. */
    public static final String PLUGINS_LOADED = "plugins.loaded";

    /** The setting of the login that may create the database and its account; empty to use the database login. */
    public static final String DB_SYSTEM_USER = "database.systemuser";

    /** The setting of the password of that login. */
    public static final String DB_SYSTEM_PASSWORD = "database.systempassword";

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
        HelpProviderContainer help = new HelpProviderContainer();
        for( ServerPlugin plugin : plugins ) {
            plugin.registerHelp( help );
        }
        for( ServerPlugin plugin : plugins ) {
            plugin.registerExtension( spm );
        }
        createDatabase( spm, config );
        for( ServerPlugin plugin : plugins ) {
            plugin.init( spm );
        }
        spm.setState( ServerPluginManager.ServerPluginManagerState.RUNNING );
        return serve( spm, Integer.parseInt( config.get( ConfigKey.LISTENER_PORT ) ) );
    }

    /**
     * The host's setup step: brings the configured HelpDesk database (HDS) to the structure through the registered
     * DBUpdateBackdoor, with the structure "setup/databasestructure.xml" beside each plug-in class named in the
     * settings, then tells the ConnectionCreationListeners.
     */
    private void createDatabase( ServerPluginManager spm, Configuration config ) throws Exception {
        Class.forName( PoolDriver.class.getName() );
        List<DBUpdateBackdoor> updaters = spm.get( DBUpdateBackdoor.class );
        DatabaseConfigInfo hds = new ConfigValue<DatabaseConfigInfoList>( HDConfigKeys.DB_CONFIGS ).get().get( "HDS" );
        if( updaters.isEmpty() || hds == null ) {
            log( "no database created: " + ( hds == null ? "no database HDS configured" : "no DBUpdateBackdoor registered" ) );
            return;
        }
        List<SupplierWithIOException<InputStream>> structures = new ArrayList<>();
        for( String className : split( config.get( PLUGIN_CLASSES ) ) ) {
            String resource = className.substring( 0, className.lastIndexOf( '.' ) + 1 ).replace( '.', '/' ) + "setup/databasestructure.xml";
            if( getClass().getClassLoader().getResource( resource ) != null ) {
                structures.add( () -> getClass().getClassLoader().getResourceAsStream( resource ) );
            }
        }
        String password = config.get( DB_SYSTEM_PASSWORD );
        updaters.get( 0 ).updateDB( hds, config.get( DB_SYSTEM_USER ), password == null ? "" : password, null, structures );
        log( "database " + hds.getCatalog() + " is up to date" );
        for( ConnectionCreationListener listener : spm.get( ConnectionCreationListener.class ) ) {
            listener.connectionCreated();
        }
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
