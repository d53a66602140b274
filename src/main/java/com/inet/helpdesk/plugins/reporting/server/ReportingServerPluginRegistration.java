/*
 * Wires the reporting plugin into the server and keeps the report datasource in line with the
 * helpdesk database settings. registerExtension registers servlets, a properties checker and the
 * formula function classes. If the remote GUI and prompt dialog plugins are loaded, it also
 * registers user-selection service methods and client script and style bundles, then publishes
 * itself in the static instance. init, run afterwards, patches the current configuration, installs
 * the report engine factory and copies the "HDS" database connection into the "HelpDesk"
 * datasource. DB_LIST repeats that copy on each later change of the database config value, but
 * only once instance is set.
 */
package com.inet.helpdesk.plugins.reporting.server;

import com.inet.classloader.I18nMessages;
import com.inet.config.ConfigKey;
import com.inet.config.ConfigValue;
import com.inet.config.Configuration;
import com.inet.config.ConfigurationManager;
import com.inet.file.CombinedFileDescription;
import com.inet.file.FileCombiner;
import com.inet.helpdesk.config.DatabaseConfigInfo;
import com.inet.helpdesk.config.DatabaseConfigInfoList;
import com.inet.helpdesk.config.HDConfigKeys;
import com.inet.helpdesk.core.HDLogger;
import com.inet.helpdesk.core.data.ConnectionFactory;
import com.inet.helpdesk.plugins.reporting.server.userfunctions.ReportRestrictionFunctions;
import com.inet.helpdesk.plugins.reporting.server.userfunctions.ReportingFieldFunctions;
import com.inet.helpdesk.plugins.reporting.server.userfunctions.ReportingImageFunctions;
import com.inet.helpdesk.plugins.reporting.server.userfunctions.ReportingTicketFunctions;
import com.inet.helpdesk.plugins.reporting.server.userfunctions.ReportingUtilitiesFunctions;
import com.inet.helpdesk.plugins.reporting.server.userfunctions.TextAccess;
import com.inet.helpdesk.plugins.reporting.server.userfunctions.UserDataFunctions;
import com.inet.http.PluginServlet;
import com.inet.plugin.ServerPluginDescription;
import com.inet.plugin.ServerPluginManager;
import com.inet.remote.gui.angular.ServiceMethod;
import com.inet.report.PropertiesChecker;
import com.inet.report.cache.Cache;
import com.inet.report.config.datasource.DataSourceConfiguration;
import com.inet.report.config.datasource.DataSourceConfigurationManager;
import com.inet.report.formula.UserDefinedFunction;
import com.inet.shared.plugins.theme.server.ThemeResource;

import java.net.URL;
import java.util.HashSet;
import java.util.Set;
import java.util.TimeZone;
import java.util.prefs.BackingStoreException;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Registration class for ReportPlugin instances.
 */
public class ReportingServerPluginRegistration
{

    /**
     * Name of the key for an additional formula expander class.
     */
    public static final String CONFIG_EXPANDER_CLASS_KEY = "formulaExpanderClass";

    /**
     * Null until registerExtension finishes; the DB_LIST listener tests it so config changes
     * arriving before then do not call updateDatasource on a missing object.
     */
    private static ReportingServerPluginRegistration instance;

    /**
     * Message bundle for the client side, appended to the combined prompt script in
     * registerExtension so that script gets its texts.
     */
    public static final I18nMessages CLIENT_MSG =
            new I18nMessages( "com.inet.helpdesk.plugins.reporting.client.i18n.LanguageResources",
                              ReportingServerPluginRegistration.class );

    /**
     * Typed view of the database config list; updateDatasource reads its "HDS" entry through
     * DB_LIST.get().
     */
    private static final ConfigValue<DatabaseConfigInfoList> DB_LIST = new ConfigValue<DatabaseConfigInfoList>(
                                                                                                                HDConfigKeys.DB_CONFIGS )
    {
        @Override
        protected void setValue( @Nullable String strValue ) throws IllegalArgumentException
        {
            // Stores the new value first, so the updateDatasource call below reads the changed
            // list rather than the old one.
            super.setValue( strValue );
            // Changes made before registration are only stored; init later calls updateDatasource
            // itself, so they are not lost.
            if( instance != null )
            {
                instance.updateDatasource();
            }
        }
    };

    /**
     * Registers the executables.
     * 
     * @param spm the server plugin manager
     */
    public void registerExtension( @Nonnull final ServerPluginManager spm )
    {
        ServerPluginDescription pluginDescription = spm.getPluginDescription( "reporting" );
        if( pluginDescription != null )
        {
            // Only done when a "reporting" description exists; the dependency is tied to this
            // class's class loader.
            pluginDescription.addDependency( "lang", getClass().getClassLoader() );
        }
        // set default language file for report plugin
        ConfigKey.LANGUAGE_RESOURCE.setDefault( "lang.ReportLang" );

        spm.register( PluginServlet.class, new PrintServlet() );
        spm.register( PluginServlet.class, new ViewerPluginServlet() );
        spm.register( PropertiesChecker.class, new HelpDeskPropertiesChecker() );
        // Each formula function provider is a separate object registered under the same
        // UserDefinedFunction type, including the restriction and field function classes below.
        spm.register( UserDefinedFunction.class, new HelpDeskConnector() );
        spm.register( UserDefinedFunction.class, new ReportRestrictionFunctions() );
        spm.register( UserDefinedFunction.class, new ReportingFieldFunctions() );
        spm.register( UserDefinedFunction.class, new ReportingImageFunctions() );
        spm.register( UserDefinedFunction.class, new ReportingTicketFunctions() );
        spm.register( UserDefinedFunction.class, new ReportingUtilitiesFunctions() );
        spm.register( UserDefinedFunction.class, new UserDataFunctions() );
        spm.register( UserDefinedFunction.class, new TextAccess() );

        if( spm.isPluginLoaded( "remotegui" ) )
        {
            // Runs only when both "remotegui" (checked above) and "promptdialog" are loaded;
            // otherwise none of the user-selection handlers or client bundles are registered.
            spm.runIfPluginLoaded( "promptdialog", () -> {
                spm.register( ServiceMethod.class, new UserHandler() );
                spm.register( ServiceMethod.class, new UserHandlerDetails() );

                // Starts with no URLs, adds the script, then the messages, and is contributed to
                // remotegui's "promptdialog-core.js" bundle.
                FileCombiner.CombinedFile combinedFile = new FileCombiner.CombinedFile( "application/x-javascript; charset=utf-8", new URL[0] );
                combinedFile.add( getClass().getResource(
                                                          "/com/inet/helpdesk/plugins/reporting/client/js/promptuserselectrenderer.js" ) );
                combinedFile.addMessages( CLIENT_MSG );
                spm.register( CombinedFileDescription.class, new CombinedFileDescription( "remotegui",
                                                                                          "promptdialog-core.js",
                                                                                          combinedFile ) );

                // The stylesheet is added at the next step, after registration, to the same
                // combinedFile object that was passed to the description.
                combinedFile = new FileCombiner.CombinedFile( "text/css; charset=utf-8", new URL[0] );
                spm.register( CombinedFileDescription.class, new CombinedFileDescription( "remotegui", 200,
                                                                                          "defaulttheme.css",
                                                                                          combinedFile ) );
                combinedFile.add( getClass().getResource(
                                                          "/com/inet/helpdesk/plugins/reporting/client/css/defaulttheme.css" ) );

                // Class.getResource above takes a leading "/" for an absolute path, while
                // ClassLoader.getResource here takes none; both resolve from the classpath root.
                spm.runIfPluginLoaded( "theme", () -> {
                    spm.register( ThemeResource.class, new ThemeResource( 200, "remotegui", getClass().getClassLoader()
                            .getResource(
                                          "com/inet/helpdesk/plugins/reporting/client/css/promptuserselect.less" ) ) );
                } );
            } );
        }
        // Set last, so the DB_LIST listener only starts refreshing the datasource after every
        // registration above has run.
        instance = this;
    }

    /**
     * Inits the reporting plugin.
     * 
     * @param spm the server plugin manager
     */
    public void init( @Nonnull ServerPluginManager spm )
    {
        ConfigurationManager manager = ConfigurationManager.getInstance();
        Configuration config = manager.getCurrent();

        // Both patches run before the engine factory and datasource are set up; each does nothing
        // if there is no current configuration.
        patchUDFconfig( config );
        patchRemoteSettings( config );
        
        // The engine factory gets the server's single ConnectionFactory, so the plugin manager
        // must already provide one when init runs.
        Cache.setEngineFactory( new HdEngineFactory( spm.getSingleInstance( ConnectionFactory.class ) ) );
        updateDatasource();
    }

    /**
     * Patch the configuration: removes the obsolete expander class "srv.ServerUtilities".
     * 
     * @param config the configuration to patch
     */
    private void patchUDFconfig( Configuration config )
    {
        if( config != null )
        {
            HDLogger.info( "Config to be patched is: " + config );
            // A missing key yields an empty string and takes the else branch, where nothing is
            // ever written.
            String classes = config.get( CONFIG_EXPANDER_CLASS_KEY, "" ).trim();
            boolean changes = false;
            Set<String> classSet;
            if( classes.length() > 0 )
            {
                HDLogger.info( "Current expander classes: " + classes );
                // Splits on commas or semicolons. Example: "a.B, srv.ServerUtilities;;c.D" gives
                // "a.B", " srv.ServerUtilities", "" and "c.D"; after trimming and skipping empties
                // the set is {a.B, srv.ServerUtilities, c.D}.
                String[] parts = classes.split( ",|;" );
                classSet = new HashSet<String>( parts.length );
                for( String part : parts )
                {
                    part = part.trim();
                    if( part.length() > 0 )
                    {
                        classSet.add( part );
                    }
                }

                // remove returns true only if the obsolete class was listed, so duplicates or odd
                // separators alone never cause a write.
                changes |= classSet.remove( "srv.ServerUtilities" );
            } else
            {
                HDLogger.info( "Current expander classes: NONE" );
                classSet = new HashSet<String>( 1 );
            }

            if( changes )
            {
                // only write the config if changes were found
                StringBuilder buffer = new StringBuilder();
                // Rebuilds the value with ";" separators in HashSet order. Example: {a.B, c.D}
                // becomes "a.B;c.D" or "c.D;a.B", so the original order is not kept.
                for( String className : classSet )
                {
                    if( buffer.length() > 0 )
                    {
                        buffer.append( ";" );
                    }
                    buffer.append( className );
                }

                try
                {
                    // flush persists the change and may throw BackingStoreException, which is only
                    // logged; an unwritable scope only logs a warning.
                    if( ConfigurationManager.isWriteable( config.getScope() ) )
                    {
                        HDLogger.info( "Patching expander classes to: " + buffer.toString() );
                        config.put( CONFIG_EXPANDER_CLASS_KEY, buffer.toString() );
                        config.flush();
                    } else
                    {
                        HDLogger.warn( "Can not patch expander classes, config is not writable!" );
                    }
                } catch( BackingStoreException e )
                {
                    HDLogger.error( e );
                }
            } else
            {
                HDLogger.info( "Config was not patched" );
            }
        }
    }

    /**
     * Define default configuration parameters for the remote interface
     * @param config the configuration which to patch (if not null)
     */
    private void patchRemoteSettings( Configuration config )
    {
        if(config == null) {
            return;
        }
        // Skips every setting below when the configuration scope cannot be written.
        if(!ConfigurationManager.isWriteable( config.getScope() )) {
            HDLogger.warn( "Config remote interface was not patched: no write access" );
            return;
        }
        // These three values are overwritten on every init, while the page and row limits below
        // are only set when absent, so existing values for those two are kept.
        config.put(ConfigKey.RELOAD_ON_NEW_REQUEST.getKey(), "true");
        config.put(ConfigKey.ROWSOURCE_CACHE_ENABLED.getKey(), "false");
        config.put(ConfigKey.CACHE_TYPE.getKey(), "2");
        if(config.get( ConfigKey.STOP_AFTER_PAGE.getKey() ) == null) {
            config.put(ConfigKey.STOP_AFTER_PAGE.getKey(), "1000");
        }
        if(config.get( ConfigKey.ROW_LIMIT.getKey() ) == null) {
            config.put(ConfigKey.ROW_LIMIT.getKey(), "50000");
        }
    }
    
    /**
     * Extract the current settings for the active datatabase and sets it
     * also as default for the report datasource.
     */
    private void updateDatasource()
    {
        final String ds_name = "HelpDesk";
        // Without an "HDS" entry the method warns and returns, leaving any existing "HelpDesk"
        // datasource unchanged.
        DatabaseConfigInfo hds = DB_LIST.get().get( "HDS" );
        if( hds == null )
        {
            HDLogger.warn( "ReportingServerPlugin: No connection to DB!" );
            return;
        }
        try
        {
            String password = hds.getDecodedPassword();
            String databaseclass = "", driverclass = hds.getDriverClassName();
            // Only inetora and mysql get their own report database class; every other driver value
            // uses the SQL Server class.
            switch( hds.getDriver() )
            {
                case inetora:
                    databaseclass = "com.inet.report.DatabaseOracle";
                    break;                    
                case mysql:
                    databaseclass = "com.inet.report.DatabaseMysql";
                    break;
                default:
                    databaseclass = "com.inet.report.DatabaseSqlServer";
                    break;
            }
            // The named datasource is reused if present and created otherwise, then overwritten
            // field by field and saved.
            DataSourceConfiguration config = DataSourceConfigurationManager.getDataSourceConfiguration( ds_name, 4 );
            if( config == null )
            {
                config = DataSourceConfigurationManager.createDataSourceConfiguration( ds_name, 4 );
            }
            config.setPassword( password );
            config.setSavePassword( true );
            config.setDatabaseClassname( databaseclass );
            config.setUser( hds.getUser() );
            config.setDriverClassname( driverclass );
            // With a custom URL, only the URL is set here and the host, port and catalog
            // properties are not added.
            if( hds.getCustomUrl() == null )
            {
                // host and port
                config.addProperty( "host", hds.getHost() );
                //distinguish between instance and port
                String port_instance = hds.getPort();
                // A numeric value is a port, anything else an instance name. Example: "1433" gives
                // port "1433" and instance ""; "SQLEXPRESS" gives port "" and instance
                // "SQLEXPRESS".
                try {
                    Integer.valueOf( port_instance );
                    config.addProperty( "port", port_instance );
                    config.addProperty( "instance", "" );
                } catch( Exception e ) {
                    config.addProperty( "port", "" );
                    config.addProperty( "instance", port_instance );
                }
               
                // catalog
                config.addProperty( "catalog", "" );
                config.addProperty( "database", hds.getCatalog() );
                switch( hds.getDriver() )
                {
                    case inetora:
                        config.setUrl( "jdbc:inetora" );
                        config.addProperty( "sid", hds.getSid() );
                        break;                        
                    case mysql:
                        // The placeholders are filled from the host, port and database properties
                        // set above; serverTimezone takes the JVM default zone ID.
                        config.setUrl( "jdbc:mysql://{host}:{port}/{database}" );
                        config.addProperty( "serverTimezone", TimeZone.getDefault().getID() );
                        break;
                    default:
                        config.setUrl( "jdbc:inetdae7" );
                        break;
                }
            } else {
                config.setUrl( hds.getCustomUrl() );
            }
            // Any exception before this point skips the save and is only logged, so a failed
            // refresh leaves the stored datasource as it was.
            config.save();
        } catch( Exception e )
        {
            HDLogger.error( e );
        }
    }
}
