package com.inet.helpdesk.core.data;

import java.sql.SQLException;
import java.util.Map;

/**
 * Gives the statistics of the HelpDesk data to the statistics of the server.
 */
public interface StatisticsConnector
{
    /**
     * @return the number of tickets by the id of their status, in the order of the status ids
     * @throws SQLException if the database can not be read
     */
    Map<Integer, Integer> getTicketCountsByStatus() throws SQLException;
}
