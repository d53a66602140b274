package com.inet.helpdesk.core.data;

import com.inet.dbupdater.UpdaterListener;
import com.inet.helpdesk.config.DatabaseConfigInfo;
import com.inet.lib.io.SupplierWithIOException;
import com.inet.plugin.ServerPlugin;

import java.io.InputStream;
import java.sql.SQLException;
import java.util.List;

/**
 * Creates and updates the HelpDesk database to the structure of the server, or migrates it into another database.
 * The setup of the host calls it with the configured database before the connections are used.
 */
public interface DBUpdateBackdoor {

    /**
     * Creates the database if it does not exist and brings it to the default structure and the given plug-in
     * structures.
     * @param sourceInfo the database
     * @param systemUser a login that may create databases and accounts, null or empty to use the database login
     * @param systemPassword its password
     * @param ulistener is told the progress, can be null
     * @param pluginStructures further structures of plug-ins
     * @throws SQLException if the update fails
     */
    void updateDB( DatabaseConfigInfo sourceInfo, String systemUser, String systemPassword, UpdaterListener ulistener,
                   List<SupplierWithIOException<InputStream>> pluginStructures ) throws SQLException;

    /**
     * Creates the database if it does not exist and brings it to the structure of a plug-in
     * ("setup/databasestructure.xml" beside its class).
     * @param sourceInfo the database
     * @param rootPlugin the plug-in
     * @param systemUser a login that may create databases and accounts, null or empty to use the database login
     * @param systemPassword its password
     * @param ulistener is told the progress, can be null
     * @throws SQLException if the update fails
     */
    void updateDB( DatabaseConfigInfo sourceInfo, Class<? extends ServerPlugin> rootPlugin, String systemUser,
                   String systemPassword, UpdaterListener ulistener ) throws SQLException;

    /**
     * Creates the target database with the default structure and the given plug-in structures and copies the rows of
     * the source database into it.
     * @param sourceInfo the database to migrate
     * @param targetInfo the new database
     * @param systemUser a login that may create databases and accounts on the target server, null or empty to use the
     *            login of the target
     * @param systemPassword its password
     * @param ulistener is told the progress, can be null
     * @param pluginStructures further structures of plug-ins
     * @throws SQLException if the migration fails
     */
    void migrateDB( DatabaseConfigInfo sourceInfo, DatabaseConfigInfo targetInfo, String systemUser, String systemPassword,
                    UpdaterListener ulistener, List<SupplierWithIOException<InputStream>> pluginStructures ) throws SQLException;
}
