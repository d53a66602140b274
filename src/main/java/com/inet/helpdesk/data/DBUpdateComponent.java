/*
 * Runs database creation, update or migration by describing the current database and a target
 * state built from an XML structure resource, then handing both to UpdaterCore to prepare and
 * execute. All public entry points funnel into updateorMigrateDB and differ only in which
 * structure resource they supply and whether a target configuration is given. For the length of
 * one call, a data source is registered on the server under a fixed name so a connection can be
 * opened. It is removed again in a finally block. Plugin structure suppliers are added as extra
 * sources to the target state before the updater is built.
 */
package com.inet.helpdesk.data;

import com.inet.dbupdater.UpdaterCore;
import com.inet.dbupdater.UpdaterListener;
import com.inet.dbupdater.data.StateDescription;
import com.inet.dbupdater.databases.DatabaseInfos;
import com.inet.dbupdater.databases.DatabaseInfosMsSQL;
import com.inet.dbupdater.databases.DatabaseInfosMySQL;
import com.inet.dbupdater.databases.DatabaseInfosOracle;
import com.inet.dbupdater.dbconnection.DBConnection;
import com.inet.helpdesk.config.DatabaseConfigInfo;
import com.inet.helpdesk.config.DatabaseConfigInfo.DatabaseType;
import com.inet.helpdesk.core.HDLogger;
import com.inet.helpdesk.core.data.DBUpdateBackdoor;
import com.inet.lib.io.SupplierWithIOException;
import com.inet.plugin.ServerPlugin;

import java.io.File;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import srv.ServerUtilities;

/**
 * Component for creating, updating and migrating the database.
 *
 */
public class DBUpdateComponent implements DBUpdateBackdoor {

    /**
     * Name under which the data source is registered, looked up to open the connection, and
     * removed in the finally block of updateorMigrateDB.
     */
    private static final String TEST_DB_UPDATE = "TestDBUpdate";

    /**
     * @inheritDoc
     */
    @Override
    public void updateDB( DatabaseConfigInfo sourceInfo,
                          String systemUser,
                          String systemPassword,
                          UpdaterListener ulistener,
                          List<SupplierWithIOException<InputStream>> pluginStructures )
        throws SQLException
    {
        // A null target makes this an in-place update of the source database against the bundled
        // default structure.
        updateorMigrateDBWithDefaultStructure( sourceInfo, null, systemUser, systemPassword, ulistener, pluginStructures );
    }

    /**
     * @inheritDoc
     */
    @Override
    public void updateDB( DatabaseConfigInfo sourceInfo,
                          Class<? extends ServerPlugin> rootPlugin,
                          String systemUser,
                          String systemPassword,
                          UpdaterListener ulistener )
        throws SQLException
    {
        // The root plugin's own structure file replaces the default one, and an empty list is
        // passed because no further plugin structures are added. The lambda defers opening the
        // resource until the updater asks for the stream.
        updateorMigrateDB( sourceInfo, null, () -> rootPlugin.getResource( "setup/databasestructure.xml" ).openStream(),
                           systemUser, systemPassword, ulistener, new ArrayList<>() );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void migrateDB( DatabaseConfigInfo sourceInfo,
                           DatabaseConfigInfo targetInfo,
                           String systemUser,
                           String systemPassword,
                           UpdaterListener ulistener,
                           List<SupplierWithIOException<InputStream>> pluginStructures )
        throws SQLException
    {
        // A non-null target makes the run a migration from the source configuration to the target
        // configuration, using the bundled default structure.
        updateorMigrateDBWithDefaultStructure( sourceInfo, targetInfo, systemUser, systemPassword, ulistener, pluginStructures );
    }

    /**
     * Shared by the updateDB overload with plugin structures and by migrateDB, so both use the
     * structure resource loaded through this class's class loader.
     */
    private void updateorMigrateDBWithDefaultStructure( DatabaseConfigInfo sourceInfo,
                                                        DatabaseConfigInfo targetInfo,
                                                        String systemUser,
                                                        String systemPassword,
                                                        UpdaterListener ulistener,
                                                        List<SupplierWithIOException<InputStream>> pluginStructures )
        throws SQLException
    {
        // The supplier opens the resource stream only when the updater reads it, not when this
        // method is called.
        updateorMigrateDB( sourceInfo, targetInfo, () -> getClass().getClassLoader().getResource( "cmd/installHD71.xml" ).openStream(), systemUser,
                           systemPassword, ulistener, pluginStructures );
    }

    /**
     * creates the jdbc update handler core to update or migrate the db
     *
     * @param sourceInfo source db information
     * @param targetInfo target db information
     * @param structureData the structure file
     * @param systemUser the system user who act as jdbc socket between
     * @param systemPassword the password of the system user
     * @param ulistener a listener tat receive information about the update progress
     * @param pluginStructures all plugin structures without root plugin
     * @throws SQLException if the update fails
     */
    public void updateorMigrateDB( DatabaseConfigInfo sourceInfo,
                                    DatabaseConfigInfo targetInfo,
                                    SupplierWithIOException<InputStream> structureData,
                                    String systemUser,
                                    String systemPassword,
                                    UpdaterListener ulistener,
                                    List<SupplierWithIOException<InputStream>> pluginStructures )
      throws SQLException
  {
        // Connection data comes from the source configuration, with the password decoded before
        // use.
        String url = sourceInfo.getUrl();
        String user = sourceInfo.getUser();
        String pwd = sourceInfo.getDecodedPassword();
        // A null user or password becomes an empty string before it reaches addUDS and the
        // fallback state description.
        if( user == null ) {
            user = "";
        }
        if( pwd == null ) {
            pwd = "";
        }

        // Registered before the try so the finally block can always remove it, including when the
        // structure check or the update throws.
        ServerUtilities.getJJServer().addUDS( TEST_DB_UPDATE, null, url, user, pwd );
        Connection dbCon = null;
        try {
            StateDescription currentDB;
            try {
                // On success, the current state is read from the live connection through
                // createCurrentStateDescription, with no model file.
                dbCon = ServerUtilities.getJJServer().getConnection( TEST_DB_UPDATE );
                currentDB = createCurrentStateDescription( sourceInfo, dbCon, null );
            } catch( SQLException sql ) {

                // If the connection cannot be opened, the current state is described by
                // credentials alone, so the updater opens its own connection.
                String jdbcUser;
                String jdbcPassword;
                String accountUser;
                String accountPassword;

                // With a non-empty system user and a non-null system password, the system user
                // connects over JDBC and the configured source login is passed as the account
                // credentials. Otherwise the configured login connects itself and no account
                // credentials are given.
                if( systemUser != null && !systemUser.isEmpty() && systemPassword != null ) {
                    jdbcUser = systemUser;
                    jdbcPassword = systemPassword;
                    accountUser = user;
                    accountPassword = pwd;
                } else {

                    // For the inetora driver there is no fallback without system credentials, so
                    // the original connection error is rethrown.
                    if( DatabaseType.inetora.equals( sourceInfo.getDriver() ) ) {
                        throw sql;
                    }

                    jdbcUser = user;
                    jdbcPassword = pwd;
                    accountUser = null;
                    accountPassword = null;
                }

                // For inetora the catalog is the user name, while other drivers use
                // getCatalogForConnection. The same rule is applied to the target and in
                // createCurrentStateDescription.
                String catalog = DatabaseType.inetora.equals( sourceInfo.getDriver() ) ? sourceInfo.getUser() : sourceInfo.getCatalogForConnection();
                // The URL without the database part is passed, so the connection is not tied to
                // the catalog, which is given separately.
                currentDB = new StateDescription( catalog, sourceInfo.getDriverClassName(), jdbcUser, jdbcPassword, sourceInfo.getUrlWithoutDB(),
                                                  null, null, accountUser, accountPassword );
            }

            // This check runs after the connection attempt, so a failure here still unregisters
            // the data source and closes the connection through finally.
            if( structureData == null ) {
                throw new IllegalStateException( "DB-Update: missing primary database structure script" );
            }
            StateDescription targetState;
            if( targetInfo == null )
            {
                // Without a target the update is in place: the target state carries only the
                // structure script and no connection data.
                targetState = new StateDescription( null, null, null, null, null, structureData, null, null, null );
            } else {
                String catalog = DatabaseType.inetora.equals( targetInfo.getDriver() ) ? targetInfo.getUser() : targetInfo.getCatalogForConnection();
                String jdbcUser;
                String jdbcPassword;
                String accountUser;
                String accountPassword;

                // Unlike the source fallback, only a non-empty system user decides here, and a
                // null system password becomes an empty string.
                if( systemUser != null && !systemUser.isEmpty() ) {
                    jdbcUser = systemUser;
                    jdbcPassword = systemPassword == null ? "" : systemPassword;
                    accountUser = targetInfo.getUser();
                    accountPassword = targetInfo.getDecodedPassword();
                } else {
                    jdbcUser = targetInfo.getUser();
                    jdbcPassword = targetInfo.getDecodedPassword();
                    accountUser = null;
                    accountPassword = null;
                }

                targetState = new StateDescription( catalog, targetInfo.getDriverClassName(), jdbcUser, jdbcPassword, targetInfo.getUrlWithoutDB(),
                                                                structureData, null, accountUser, accountPassword );

            }
            // Each plugin structure is added as another source of the target state. The list must
            // not be null, which is why the root plugin overload passes an empty list.
            pluginStructures.forEach( s -> targetState.addSourceSupplier( s ) );
            UpdaterCore updater = new UpdaterCore( currentDB, targetState );
            // The listener is attached before prepare and execute are called.
            if( ulistener != null ) {
                updater.addUpdaterListener( ulistener );
            }

            updater.prepare();
            HDLogger.info( "Db Update: executing" );
            boolean success = updater.execute();
            HDLogger.info( "Db Update: " + ( success ? "success" : "FAILED" ) );
            // On failure, the first captured exception becomes the cause of the thrown
            // SQLException. If none was captured, a plain message is used instead.
            if( !success ) {
                List<Exception> ex = updater.getCatchedExceptions();
                if( ex != null && !ex.isEmpty() ) {
                    throw new SQLException( ex.get( 0 ) );
                }
                throw new SQLException( "Db Update failed" );
            }

        } finally {
            // Runs on every exit path. Errors from closing the connection are ignored so they do
            // not replace an exception already being thrown.
            ServerUtilities.getJJServer().removeUDS( TEST_DB_UPDATE );
            if( dbCon != null ) {
                try {
                    dbCon.close();
                } catch( SQLException e ) {
                    // ignore
                }
            }
        }
    }

    /**
     * Builds the current state from an already open connection. The driver class is set to null
     * because the connection already exists. The only caller passes null for modelFile, which
     * selects the one-argument StateDescription constructor.
     */
    private StateDescription createCurrentStateDescription( DatabaseConfigInfo dbInfo, Connection dbCon, File modelFile ) {
        DBConnection connectionInfo = new DBConnection( dbCon );
        DatabaseType driver = dbInfo.getDriver();
        connectionInfo.setDatabaseName( DatabaseType.inetora.equals( driver ) ? dbInfo.getUser() : dbInfo.getCatalogForConnection() );
        connectionInfo.setJdbcDriverClass( null );
        connectionInfo.setJdbcPassword( dbInfo.getDecodedPassword() );
        connectionInfo.setJdbcUrl( dbInfo.getUrl() );
        connectionInfo.setJdbcUser( dbInfo.getUser() );

        DatabaseInfos dbInfos;
        // MySQL, inetora and inetdae7 get dialect-specific DatabaseInfos, and every other driver
        // uses the generic class.
        switch( driver ) {
            case mysql:
                dbInfos = new DatabaseInfosMySQL( connectionInfo );
                break;
            case inetora:
                dbInfos = new DatabaseInfosOracle( connectionInfo );
                break;
            case inetdae7:
                dbInfos = new DatabaseInfosMsSQL( connectionInfo );
                break;
            default:
                dbInfos = new DatabaseInfos( connectionInfo );
        }

        return modelFile == null ? new StateDescription( dbInfos ) : new StateDescription( dbInfos, modelFile );
    }

}
