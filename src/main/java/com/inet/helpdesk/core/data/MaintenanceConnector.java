package com.inet.helpdesk.core.data;

import java.sql.SQLException;

/**
 * The maintenance of the HelpDesk database.
 */
public interface MaintenanceConnector
{
    /**
     * Deletes the stored results of the ticket searches of the clients (tblSearchresult), which are only kept while a
     * client shows them.
     *
     * @return the number of deleted rows
     * @throws SQLException if the database can not be written
     */
    int deleteSearchResults() throws SQLException;
}
