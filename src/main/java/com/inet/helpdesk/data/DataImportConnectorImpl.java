package com.inet.helpdesk.data;

import com.inet.classloader.I18nMessages;
import com.inet.config.ConfigKey;
import com.inet.config.ConfigValue;
import com.inet.config.Configuration;
import com.inet.config.ConfigurationManager;
import com.inet.helpdesk.config.DatabaseConfigInfo;
import com.inet.helpdesk.config.DatabaseConfigInfoList;
import com.inet.helpdesk.config.DeviceImportConfigInfo;
import com.inet.helpdesk.config.DeviceImportConfigInfoMap;
import com.inet.helpdesk.config.HDConfigKeys;
import com.inet.helpdesk.config.LdapConnectionInfo;
import com.inet.helpdesk.config.LdapConnectionInfoMap;
import com.inet.helpdesk.config.UserImportConfigInfo;
import com.inet.helpdesk.config.UserImportConfigInfoMap;
import com.inet.helpdesk.core.HDLogger;
import com.inet.helpdesk.core.data.ConnectionFactory;
import com.inet.helpdesk.core.data.DataImportConnector;
import com.inet.helpdesk.core.data.DataImportJob;
import com.inet.helpdesk.core.data.ImportedDeviceDeletionListener;
import com.inet.helpdesk.core.data.ServerDataException;
import com.inet.helpdesk.core.model.dataimport.ConnectionEntry;
import com.inet.helpdesk.core.model.dataimport.DataImportSchedule;
import com.inet.helpdesk.core.model.general.Entry;
import com.inet.helpdesk.plugins.inventory.server.api.AssetManager;
import com.inet.helpdesk.plugins.inventory.server.api.model.AssetData;
import com.inet.helpdesk.plugins.inventory.server.api.model.AssetFields;
import com.inet.helpdesk.usersandgroups.HDUsersAndGroups;
import com.inet.id.GUID;
import com.inet.lib.json.Json;
import com.inet.plugin.ServerPluginManager;
import com.inet.search.command.SearchCommand;
import com.inet.search.command.SearchCondition;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserAccountScope;
import com.inet.usersandgroups.api.user.UserManager;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;
import java.util.prefs.BackingStoreException;

import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.InitialLdapContext;

import srv.automatic.GeraeteImporter;
import srv.automatic.LdapUtilities;
import srv.automatic.UserImporter;

/**
 * The data imports: the settings of the user and device imports, their sources (the LDAP connections and the
 * databases of the settings), the history of their runs, when a scheduled import is due, and the previews. The runs
 * themselves are done by {@link UserImporter} and {@link GeraeteImporter}. The history of the runs is kept in memory,
 * the last {@value #MAX_JOBS} runs of each import.
 */
public class DataImportConnectorImpl implements DataImportConnector
{
    /** The number of runs kept in the history of an import. */
    static final int                                            MAX_JOBS         = 20;

    /** The most entries read to list the object classes of an LDAP connection. */
    private static final int                                    MAX_LDAP_ENTRIES = 1000;

    private static final ConfigValue<UserImportConfigInfoMap>   USER_IMPORTS     = new ConfigValue<>( HDConfigKeys.USER_IMPORT_CONFIGS );

    private static final ConfigValue<DeviceImportConfigInfoMap> DEVICE_IMPORTS   = new ConfigValue<>( HDConfigKeys.DEVICE_IMPORT_CONFIGS );

    private static final ConfigValue<LdapConnectionInfoMap>     LDAP_CONNECTIONS = new ConfigValue<>( HDConfigKeys.LDAP_CONNECTION_INFOS );

    private static final ConfigValue<DatabaseConfigInfoList>    DATABASES        = new ConfigValue<>( HDConfigKeys.DB_CONFIGS );

    private static final I18nMessages                           MSG              = new I18nMessages( "com.inet.helpdesk.data.i18n.LanguageResources",
                                                                                                     DataImportConnectorImpl.class );

    private final Map<String, List<DataImportJob>>              jobs             = new ConcurrentHashMap<>();

    @Override
    public ArrayList<ConnectionEntry> getConnections()
    {
        ArrayList<ConnectionEntry> connections = new ArrayList<>();
        for( String name : new TreeSet<>( LDAP_CONNECTIONS.get().keySet() ) )
        {
            connections.add( new ConnectionEntry( name, true ) );
        }
        for( DatabaseConfigInfo database : DATABASES.get() )
        {
            connections.add( new ConnectionEntry( database.getDbName(), false ) );
        }
        return connections;
    }

    /**
     * Lists the tables, views and stored procedures ("Procedure: " and the name) of a database, or the object classes
     * of the entries of an LDAP directory.
     */
    @Override
    public ArrayList<String> getTables( ConnectionEntry connection ) throws ServerDataException
    {
        TreeSet<String> names = new TreeSet<>( String.CASE_INSENSITIVE_ORDER );
        if( connection.isLdap() )
        {
            LdapConnectionInfo ldap = getLdapConnection( connection.getName() );
            InitialLdapContext ctx = null;
            try
            {
                ctx = LdapUtilities.getDirContext( ldap );
                SearchControls controls = LdapUtilities.getSearchControls( new String[] { "objectClass" } );
                controls.setCountLimit( MAX_LDAP_ENTRIES );
                for( String searchContext : LdapUtilities.getSearchContext( ctx, ldap.getSearchContext() ) )
                {
                    NamingEnumeration<SearchResult> results = ctx.search( searchContext, "(objectClass=*)", controls );
                    while( LdapUtilities.enumerationHasMore( results ) )
                    {
                        Attribute classes = results.next().getAttributes().get( "objectClass" );
                        for( int i = 0; classes != null && i < classes.size(); i++ )
                        {
                            names.add( classes.get( i ).toString() );
                        }
                    }
                }
            }
            catch( NamingException e )
            {
                throw new ServerDataException( e );
            }
            finally
            {
                close( ctx );
            }
        }
        else
        {
            DatabaseConfigInfo database = getDatabase( connection.getName() );
            try( Connection con = UserImporter.getConnection( database ) )
            {
                DatabaseMetaData meta = con.getMetaData();
                try( ResultSet rs = meta.getTables( database.getCatalogForConnection(), null, "%", new String[] { "TABLE", "VIEW" } ) )
                {
                    while( rs.next() )
                    {
                        names.add( rs.getString( "TABLE_NAME" ) );
                    }
                }
                try( ResultSet rs = meta.getProcedures( database.getCatalogForConnection(), null, "%" ) )
                {
                    while( rs.next() )
                    {
                        names.add( PROCEDURE_PREFIX + rs.getString( "PROCEDURE_NAME" ) );
                    }
                }
            }
            catch( SQLException e )
            {
                throw new ServerDataException( e );
            }
        }
        return new ArrayList<>( names );
    }

    /**
     * Lists the columns of a table or of the result of a stored procedure (which is run for it), or the attributes of
     * the entries of an object class of an LDAP directory that are fit for an import.
     * @param detectPictureAttribute the column or attribute of a picture; null for the picture attributes of the
     *            directories ({@link LdapUtilities#OPENLDAP_IMAGE_ATTRIBUTE} and
     *            {@link LdapUtilities#ACTIVE_DIRECTORY_IMAGE_ATTRIBUTE})
     */
    @Override
    public ColumnsOrAttributes getColumns( ConnectionEntry connection, String table, boolean isProcedure, String detectPictureAttribute )
        throws ServerDataException
    {
        ArrayList<String> columns = new ArrayList<>();
        if( connection.isLdap() )
        {
            Vector<String> attributes = new Vector<>();
            try
            {
                UserImporter.getLdapAttributs( attributes, getLdapConnection( connection.getName() ), table, false, null );
            }
            catch( NamingException e )
            {
                throw new ServerDataException( e );
            }
            columns.addAll( attributes );
            columns.sort( String.CASE_INSENSITIVE_ORDER );
        }
        else
        {
            DatabaseConfigInfo database = getDatabase( connection.getName() );
            String name = table.startsWith( PROCEDURE_PREFIX ) ? table.substring( PROCEDURE_PREFIX.length() ) : table;
            try( Connection con = UserImporter.getConnection( database ) )
            {
                if( isProcedure || table.startsWith( PROCEDURE_PREFIX ) )
                {
                    try( CallableStatement call = con.prepareCall( "{call " + name + "}" ); ResultSet rs = call.executeQuery() )
                    {
                        ResultSetMetaData meta = rs.getMetaData();
                        for( int i = 1; i <= meta.getColumnCount(); i++ )
                        {
                            columns.add( meta.getColumnLabel( i ) );
                        }
                    }
                }
                else
                {
                    try( ResultSet rs = con.getMetaData().getColumns( database.getCatalogForConnection(), null, name, "%" ) )
                    {
                        while( rs.next() )
                        {
                            columns.add( rs.getString( "COLUMN_NAME" ) );
                        }
                    }
                }
            }
            catch( SQLException e )
            {
                throw new ServerDataException( e );
            }
        }
        ColumnsOrAttributes result = new ColumnsOrAttributes();
        result.setColumnsOrAttributes( columns );
        result.setContainsPicturAttribute( detectPictureAttribute != null ? containsIgnoreCase( columns, detectPictureAttribute )
                        : containsIgnoreCase( columns, LdapUtilities.OPENLDAP_IMAGE_ATTRIBUTE )
                            || containsIgnoreCase( columns, LdapUtilities.ACTIVE_DIRECTORY_IMAGE_ATTRIBUTE ) );
        result.setContainsHideFromAddressListsAttribute( containsIgnoreCase( columns, LdapUtilities.HIDE_FROM_ADDRESSLISTS ) );
        return result;
    }

    @Override
    public DeviceImportConfigInfoMap getDeviceImports()
    {
        return DEVICE_IMPORTS.get();
    }

    @Override
    public UserImportConfigInfoMap getUserImports()
    {
        return USER_IMPORTS.get();
    }

    @Override
    public void saveDeviceImports( DeviceImportConfigInfoMap deviceImportMap )
    {
        save( HDConfigKeys.DEVICE_IMPORT_CONFIGS, deviceImportMap );
    }

    @Override
    public void saveUserImports( UserImportConfigInfoMap userImportMap )
    {
        save( HDConfigKeys.USER_IMPORT_CONFIGS, userImportMap );
    }

    /**
     * Starts a device import in a thread of its own; its run is added to the history of the import at once.
     * @param credentialsUid the uid of the stored import whose name the devices get; the uid of the settings if null
     * @param connection the source, null for the one of the settings
     */
    @Override
    public void startDeviceImport( DeviceImportConfigInfo config, String credentialsUid, ConnectionEntry connection )
    {
        DeviceImportConfigInfo copy = copy( config, DeviceImportConfigInfo.class );
        if( connection != null )
        {
            copy.setConnectionName( connection.getName() );
            copy.setLdap( connection.isLdap() );
        }
        String name = getDeviceImportName( credentialsUid != null ? credentialsUid : copy.getUid() );
        DataImportJob job = createJob( copy.getUid() );
        new Thread( () -> {
            try( Connection con = getHelpDeskConnection() )
            {
                new GeraeteImporter().runNow( con, copy, name, job );
            }
            catch( Exception e )
            {
                HDLogger.error( e );
                finish( job, e );
            }
        }, "DeviceImport - " + name ).start();
    }

    /**
     * Starts a user import in a thread of its own; its run is added to the history of the import at once.
     * @param credentialsUid the uid of the stored import whose accounts it updates; the uid of the settings if null
     * @param connection the source, null for the one of the settings
     */
    @Override
    public void startUserImport( UserImportConfigInfo config, String credentialsUid, ConnectionEntry connection )
    {
        UserImportConfigInfo copy = copy( config, UserImportConfigInfo.class );
        if( credentialsUid != null )
        {
            copy.setUid( credentialsUid );
        }
        if( connection != null )
        {
            copy.setConnectionName( connection.getName() );
            copy.setLdap( connection.isLdap() );
        }
        DataImportJob job = createJob( copy.getUid() );
        new Thread( () -> new UserImporter().runNow( copy, job ), "UserImport - " + copy.getUid() ).start();
    }

    @Override
    public DataImportJob createJob( String uid )
    {
        DataImportJob job = new DataImportJob();
        job.setUid( uid );
        List<DataImportJob> history = jobs.computeIfAbsent( uid, key -> Collections.synchronizedList( new ArrayList<>() ) );
        synchronized( history )
        {
            history.add( job );
            if( history.size() > MAX_JOBS )
            {
                history.remove( 0 );
            }
        }
        return job;
    }

    /**
     * @return a copy of the history of the runs of the import, the oldest first
     */
    @Override
    public ArrayList<DataImportJob> getJobs( String uid )
    {
        List<DataImportJob> history = jobs.get( uid );
        if( history == null )
        {
            return new ArrayList<>();
        }
        synchronized( history )
        {
            return new ArrayList<>( history );
        }
    }

    /**
     * An import is due when the time lies in a period of its schedule (the half hour, the hour between the start and
     * the end hour, the hour of the day, the hour of the day of the week) and no run of the import has started since
     * the period began. An import that is started by hand only is never due.
     */
    @Override
    public boolean isTimeForJob( String uid, DataImportSchedule schedule, Calendar now )
    {
        if( schedule == null || schedule.getMainOption() == null )
        {
            return false;
        }
        Calendar start = (Calendar)now.clone();
        start.set( Calendar.SECOND, 0 );
        start.set( Calendar.MILLISECOND, 0 );
        int hour = now.get( Calendar.HOUR_OF_DAY );
        switch( schedule.getMainOption() )
        {
            case HALFHOUR:
                start.set( Calendar.MINUTE, now.get( Calendar.MINUTE ) < 30 ? 0 : 30 );
                break;
            case HOURLY:
                if( hour < schedule.getStartHour() || hour > schedule.getEndHour() )
                {
                    return false;
                }
                start.set( Calendar.MINUTE, 0 );
                break;
            case WEEKLY:
                DataImportSchedule.SubTimeOption day = schedule.getSubOption() != null ? schedule.getSubOption() : DataImportSchedule.SubTimeOption.MONDAY;
                // Calendar counts the days from Sunday (1), the schedule from Monday
                if( now.get( Calendar.DAY_OF_WEEK ) != ( day.ordinal() + 1 ) % 7 + 1 )
                {
                    return false;
                }
                //$FALL-THROUGH$
            case DAILY:
                if( hour != schedule.getHourOfDay() )
                {
                    return false;
                }
                start.set( Calendar.MINUTE, 0 );
                break;
            default:
                return false;
        }
        long periodStart = start.getTimeInMillis();
        return getJobs( uid ).stream().noneMatch( job -> job.getStartTime() >= periodStart );
    }

    /**
     * Reads the first rows of a device import as they would be written, without writing them.
     * @param message the text that a failure of the preview starts with
     */
    @Override
    public List<Map<String, String>> getExamples( DeviceImportConfigInfo deviceConfig, String message ) throws ServerDataException
    {
        GeraeteImporter.SampleInvoker invoker = new GeraeteImporter.SampleInvoker();
        DataImportJob job = new DataImportJob();
        try( Connection con = getHelpDeskConnection() )
        {
            new GeraeteImporter( con, copy( deviceConfig, DeviceImportConfigInfo.class ), getDeviceImportName( deviceConfig.getUid() ), invoker, job );
        }
        catch( SQLException e )
        {
            throw new ServerDataException( e );
        }
        if( job.getError() != null )
        {
            throw new ServerDataException( message + " " + job.getError() );
        }
        return invoker.getResult() != null ? invoker.getResult() : new ArrayList<>();
    }

    /**
     * Reads the first rows of a user import with their mapped values and pictures, new users included, without
     * writing them.
     */
    @Override
    public List<Map<String, String>> getExamples( UserImportConfigInfo userConfig ) throws ServerDataException
    {
        UserImportConfigInfo copy = copy( userConfig, UserImportConfigInfo.class );
        UserImporter importer = new UserImporter( copy );
        UserImporter.ReadSampleRecordStateFactory factory = new UserImporter.ReadSampleRecordStateFactory();
        DataImportJob job = new DataImportJob();
        if( copy.isLdap() )
        {
            importer.runForLdap( job, factory, LDAP_CONNECTIONS.get().get( copy.getConnectionName() ) );
        }
        else
        {
            importer.runForSqlDb( job, factory, getDatabase( copy.getConnectionName() ) );
        }
        if( job.getError() != null )
        {
            throw new ServerDataException( job.getError() );
        }
        return new ArrayList<>( factory.getLastState().getSamples() );
    }

    /**
     * @return the names of the imports that the user accounts were written by
     */
    @Override
    public HashSet<String> getUserImportNamesFromDatabase() throws ServerDataException
    {
        HashSet<String> names = new HashSet<>();
        UserManager manager = UserManager.getInstance();
        for( Iterator<GUID> ids = manager.getIteratorOverUserAccountIDs(); ids.hasNext(); )
        {
            UserAccount account = manager.getUserAccount( ids.next() );
            String name = account == null ? null : account.getValue( HDUsersAndGroups.FIELD_IMPORT_NAME );
            if( name != null && !name.isEmpty() )
            {
                names.add( name );
            }
        }
        return names;
    }

    /**
     * @return the names of the imports that the assets were written by
     */
    @Override
    public HashSet<String> getDeviceImportNamesFromDatabase() throws ServerDataException
    {
        HashSet<String> names = new HashSet<>();
        AssetManager manager = getAssetManager();
        for( Iterator<GUID> ids = manager.getSearchEngine().createIdsIterator( AssetFields.FIELD_IMPORT_NAME.getSearchTag(), true ); ids.hasNext(); )
        {
            String name = manager.getAsset( ids.next() ).getValue( AssetFields.FIELD_IMPORT_NAME );
            if( name != null && !name.isEmpty() )
            {
                names.add( name );
            }
        }
        return names;
    }

    /**
     * @return the number of the assets of the import, also the archived ones, and the first of them by name
     */
    @Override
    public DevicesFromImport getDevicesFromImport( String uid, int maxCount ) throws ServerDataException
    {
        AssetManager manager = getAssetManager();
        List<AssetData> assets = getAssetsOfImport( manager, uid );
        assets.sort( Comparator.comparing( asset -> String.valueOf( asset.getValue( AssetFields.FIELD_NAME ) ), String.CASE_INSENSITIVE_ORDER ) );
        ArrayList<Entry> examples = new ArrayList<>();
        for( AssetData asset : assets.subList( 0, Math.min( maxCount, assets.size() ) ) )
        {
            examples.add( new Entry( asset.getID().toString(), asset.getValue( AssetFields.FIELD_NAME ) ) );
        }
        DevicesFromImport devices = new DevicesFromImport();
        devices.setCount( assets.size() );
        devices.setExamples( examples );
        return devices;
    }

    /**
     * Deletes the assets of the import and tells the registered {@link ImportedDeviceDeletionListener}s.
     */
    @Override
    public void deleteDevicesFromImport( String uid ) throws ServerDataException
    {
        AssetManager manager = getAssetManager();
        List<Integer> deleted = new ArrayList<>();
        try( UserAccountScope scope = UserAccountScope.createPrivileged() )
        {
            for( AssetData asset : getAssetsOfImport( manager, uid ) )
            {
                manager.deleteAsset( asset.getID() );
                deleted.add( Integer.valueOf( asset.getIntID() ) );
            }
        }
        catch( RuntimeException e )
        {
            throw new ServerDataException( e );
        }
        finally
        {
            if( !deleted.isEmpty() )
            {
                for( ImportedDeviceDeletionListener listener : ServerPluginManager.getInstance().get( ImportedDeviceDeletionListener.class ) )
                {
                    listener.devicesDeleted( deleted );
                }
            }
        }
    }

    /**
     * @param uid the uid of a device import
     * @return the name that the import stamps on its assets: the key of its settings, the uid if there are none
     */
    private String getDeviceImportName( String uid )
    {
        for( Map.Entry<String, DeviceImportConfigInfo> entry : DEVICE_IMPORTS.get().entrySet() )
        {
            if( uid != null && uid.equals( entry.getValue().getUid() ) )
            {
                return entry.getKey();
            }
        }
        return uid;
    }

    private List<AssetData> getAssetsOfImport( AssetManager manager, String uid )
    {
        List<AssetData> assets = new ArrayList<>();
        SearchCommand command = new SearchCommand( AssetFields.FIELD_IMPORT_NAME.getKey(), SearchCondition.SearchTermOperator.Equals,
                                                   getDeviceImportName( uid ) );
        for( GUID id : manager.getSearchEngine().simpleSearch( command ) )
        {
            assets.add( manager.getAsset( id ) );
        }
        return assets;
    }

    private static AssetManager getAssetManager() throws ServerDataException
    {
        try
        {
            return AssetManager.getInstance();
        }
        catch( IllegalStateException e )
        {
            throw new ServerDataException( e );
        }
    }

    private static Connection getHelpDeskConnection() throws SQLException
    {
        return ServerPluginManager.getInstance().getSingleInstance( ConnectionFactory.class ).getConnection();
    }

    private static LdapConnectionInfo getLdapConnection( String name ) throws ServerDataException
    {
        LdapConnectionInfo ldap = LDAP_CONNECTIONS.get().get( name );
        if( ldap == null )
        {
            throw new ServerDataException( MSG.getMsg( "dataImport.noConnectionFound", name ) );
        }
        return ldap;
    }

    private static DatabaseConfigInfo getDatabase( String name ) throws ServerDataException
    {
        DatabaseConfigInfo database = DATABASES.get().get( name );
        if( database == null )
        {
            throw new ServerDataException( MSG.getMsg( "dataImport.noConnectionFound", name ) );
        }
        return database;
    }

    private static void save( ConfigKey key, Object imports )
    {
        Configuration config = ConfigurationManager.getInstance().getCurrent();
        config.put( key, new Json().toJson( imports ) );
        try
        {
            config.flush();
        }
        catch( BackingStoreException e )
        {
            throw new IllegalStateException( e );
        }
    }

    /**
     * A copy of settings, so that a run can change its settings without changing the stored ones.
     */
    private static <T> T copy( T config, Class<T> type )
    {
        Json json = new Json();
        return json.fromJson( json.toJson( config ), type );
    }

    private static void finish( DataImportJob job, Exception e )
    {
        job.setError( e.getMessage() );
        if( job.getEndTime() == 0 )
        {
            job.setEndTime( System.currentTimeMillis() );
        }
    }

    private static boolean containsIgnoreCase( List<String> names, String name )
    {
        return names.stream().anyMatch( name::equalsIgnoreCase );
    }

    private static void close( InitialLdapContext ctx )
    {
        if( ctx != null )
        {
            try
            {
                ctx.close();
            }
            catch( NamingException e )
            {
                HDLogger.debug( e );
            }
        }
    }
}
