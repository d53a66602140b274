package com.inet.helpdesk.shared;

import java.util.Map;

/**
 * Gives the statistics of the connector through which the desktop clients reach the server, for the statistics of
 * the server.
 */
public interface ConnectorStatisticsProvider
{
    /**
     * @return the values of the statistics by their names
     */
    Map<String, Object> getConnectorStatistics();
}
