/*
 * The host's part of starting the server (the host framework is not in this repository): it reads
 * the settings file, loads the plug-in classes named there by name, runs their life cycle, creates
 * or updates the database (before the plug-ins' init) and serves the registered servlets (the
 * PluginServlets and MDNSServletServices, behind the registered request Filters), the combined
 * client files (/files/<plug-in id>/<file name>), the
 * configuration service methods (/config/service/<name>, to a signed-in user who may open a registered
 * configuration page), the web client's service methods (/service/<name>), the configuration pages
 * (/config/page/<page key>) and the web API (/api/<extension name>/...) over HTTP until it is
 * stopped. Each request runs as the user of its HTTP basic authentication.
 */
package com.inet.plugin;

import java.io.IOException;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.io.InputStream;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.EnumSet;
import java.util.List;

import javax.servlet.DispatcherType;
import javax.servlet.Filter;
import javax.servlet.MultipartConfigElement;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.FilterHolder;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;

import com.inet.config.ConfigKey;
import com.inet.config.ConfigValue;
import com.inet.config.Configuration;
import com.inet.config.ConfigurationManager;
import com.inet.config.structure.ConfigPageServlet;
import com.inet.config.structure.model.ConfigPage;
import com.inet.authentication.base.LoginManager;
import com.inet.http.ClientMessageException;
import com.inet.permissions.AccessDeniedException;
import com.inet.file.CombinedFileDescription;
import com.inet.http.MDNSServletService;
import com.inet.http.PluginServlet;
import com.inet.http.servlet.ClientLocale;
import com.inet.http.servlet.SessionStore;
import com.inet.lib.json.Json;
import com.inet.plugin.webapi.api.WebAPIServlet;
import com.inet.report.plugins.config.server.ConfigAngularApplicationServlet;
import com.inet.remote.gui.angular.ServiceMethod;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserManager;
import com.inet.helpdesk.config.DatabaseConfigInfo;
import com.inet.helpdesk.config.DatabaseConfigInfoList;
import com.inet.helpdesk.config.HDConfigKeys;
import com.inet.helpdesk.core.data.ConnectionCreationListener;
import com.inet.helpdesk.core.data.DBUpdateBackdoor;
import com.inet.lib.io.DataURLStreamHandlerProvider;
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
        DataURLStreamHandlerProvider.install();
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
        for( MDNSServletService servlet : spm.get( MDNSServletService.class ) ) {
            context.addServlet( new ServletHolder( servlet ), servlet.getPathSpec() + "/*" );
        }
        context.addServlet( new ServletHolder( new HttpServlet() {
            @Override
            protected void doPost( HttpServletRequest req, HttpServletResponse resp ) throws IOException {
                runServiceMethod( spm, req, resp, true );
            }
        } ), "/config/service/*" );
        context.addServlet( new ServletHolder( new HttpServlet() {
            @Override
            protected void doPost( HttpServletRequest req, HttpServletResponse resp ) throws IOException {
                runServiceMethod( spm, req, resp, false );
            }
        } ), "/service/*" );
        context.addServlet( new ServletHolder( new ConfigPageServlet() ), "/config/page/*" );
        context.addServlet( new ServletHolder( new HttpServlet() {
            @Override
            protected void doGet( HttpServletRequest req, HttpServletResponse resp ) throws IOException {
                serveCombinedFile( spm, req, resp );
            }
        } ), "/files/*" );
        ServletHolder webApi = new ServletHolder( new WebAPIServlet() );
        webApi.getRegistration().setMultipartConfig( new MultipartConfigElement( System.getProperty( "java.io.tmpdir" ) ) );
        context.addServlet( webApi, "/api/*" );
        context.addFilter( new FilterHolder( (Filter)( request, response, chain ) -> {
            HttpServletRequest req = (HttpServletRequest)request;
            SessionStore.setHttpServletRequest( req );
            UserManager.getInstance().setCurrentUserAccount( findUser( loginName( req ) ) );
            ClientLocale.setThreadLocale( req.getHeader( "Accept-Language" ) != null ? req.getLocale() : null );
            try {
                chain.doFilter( request, response );
            } finally {
                SessionStore.setHttpServletRequest( null );
                UserManager.getInstance().setCurrentUserAccount( null );
                ClientLocale.setThreadLocale( null );
            }
        } ), "/*", EnumSet.of( DispatcherType.REQUEST ) );
        for( Filter filter : spm.get( Filter.class ) ) {
            context.addFilter( new FilterHolder( filter ), "/*", EnumSet.of( DispatcherType.REQUEST ) );
        }
        context.addServlet( new ServletHolder( new HttpServlet() {
            @Override
            protected void doGet( HttpServletRequest req, HttpServletResponse resp ) throws IOException {
                resp.setContentType( "text/plain;charset=UTF-8" );
                for( ApplicationDescription application : spm.get( ApplicationDescription.class ) ) {
                    resp.getWriter().println( "application " + application.getApplicationName() );
                }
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
     * Runs the service method that the path names: with config the configuration service method (only for a signed-in
     * user who may open one of the registered configuration pages: without a user the request is asked to sign in, 401,
     * else 403; the method makes its own checks), else the web client's service method registered as ServiceMethod: the JSON body is converted to the
     * method's input type, the answer is written as JSON; a ClientMessageException gives status 400,
     * an AccessDeniedException 403, with its message as text.
     */
    @SuppressWarnings( { "unchecked", "rawtypes" } )
    private static void runServiceMethod( ServerPluginManager spm, HttpServletRequest req, HttpServletResponse resp, boolean config ) throws IOException {
        if( config && !LoginManager.forceLogin( req, resp ) ) {
            return;
        }
        if( config && spm.get( ConfigPage.class ).stream().noneMatch( ConfigPage::isAccessAllowed ) ) {
            resp.sendError( HttpServletResponse.SC_FORBIDDEN, "no configuration access" );
            return;
        }
        String name = req.getPathInfo() == null ? "" : req.getPathInfo().substring( 1 );
        ServiceMethod method = null;
        for( ConfigAngularApplicationServlet app : spm.get( ConfigAngularApplicationServlet.class ) ) {
            method = method != null || !config ? method : app.getServiceMethod( name );
        }
        for( ServiceMethod webClientMethod : spm.get( ServiceMethod.class ) ) {
            method = method != null || config || !name.equals( webClientMethod.getMethodName() ) ? method : webClientMethod;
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
        } catch( ClientMessageException | AccessDeniedException e ) {
            resp.setStatus( e instanceof AccessDeniedException ? HttpServletResponse.SC_FORBIDDEN : HttpServletResponse.SC_BAD_REQUEST );
            resp.setContentType( "text/plain;charset=UTF-8" );
            resp.getWriter().write( String.valueOf( e.getMessage() ) );
            return;
        }
        resp.setContentType( "application/json;charset=UTF-8" );
        resp.getWriter().write( new Json().toJson( output ) );
    }

    /**
     * Serves a combined file of a web application, <code>/files/&lt;plug-in id&gt;/&lt;file name&gt;</code>: the
     * registered CombinedFileDescriptions of that plug-in and name, joined in the order of their priority (the higher
     * the earlier), with the texts in the language of the request; 404 if none is registered.
     */
    private static void serveCombinedFile( ServerPluginManager spm, HttpServletRequest req, HttpServletResponse resp ) throws IOException {
        String path = req.getPathInfo() == null ? "" : req.getPathInfo();
        List<CombinedFileDescription> files = new ArrayList<>();
        for( CombinedFileDescription file : spm.get( CombinedFileDescription.class ) ) {
            if( path.equals( "/" + file.getPluginId() + "/" + file.getFileName() ) ) {
                files.add( file );
            }
        }
        if( files.isEmpty() ) {
            resp.sendError( HttpServletResponse.SC_NOT_FOUND, "no file " + path );
            return;
        }
        files.sort( ( a, b ) -> Integer.compare( b.getPriority(), a.getPriority() ) );
        resp.setContentType( files.get( 0 ).getFile().getContentType() );
        for( CombinedFileDescription file : files ) {
            resp.getOutputStream().write( file.getFile().getContent( req.getLocale() ) );
        }
    }

    /**
     * @param req a request
     * @return the login name of the request's HTTP basic authentication, null if it has none
     */
    private static String loginName( HttpServletRequest req ) {
        String auth = req.getHeader( "Authorization" );
        if( auth == null || !auth.regionMatches( true, 0, "Basic ", 0, 6 ) ) {
            return null;
        }
        try {
            String credentials = new String( Base64.getDecoder().decode( auth.substring( 6 ).trim() ), StandardCharsets.UTF_8 );
            int colon = credentials.indexOf( ':' );
            return colon < 0 ? credentials : credentials.substring( 0, colon );
        } catch( IllegalArgumentException e ) {
            return null;
        }
    }

    /**
     * Signs in: resolves a login name to its user account through the user manager, an active account
     * with that login of the source "system", else of the source "master". Sign-in is a host service;
     * the name is checked, the password is not.
     * @param loginName the login name, null for none
     * @return the user account, null if the name does not resolve
     */
    static UserAccount findUser( String loginName ) {
        if( loginName == null || loginName.isEmpty() ) {
            return null;
        }
        UserAccount account = UserManager.getInstance().findActiveUserAccount( "system", loginName );
        return account != null ? account : UserManager.getInstance().findActiveUserAccount( "master", loginName );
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
