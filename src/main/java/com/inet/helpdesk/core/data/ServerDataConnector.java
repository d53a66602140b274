package com.inet.helpdesk.core.data;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * The connector of the server to the data of its HelpDesk database, started when the plug-in starts.
 */
public interface ServerDataConnector
{
    /**
     * @return a new connection to the HelpDesk database; the caller closes it
     * @throws SQLException if the database can not be reached
     */
    Connection getConnection() throws SQLException;

    /**
     * @return whether the connector is started and reached the database
     */
    boolean isInitialized();
}
