package com.inet.helpdesk.core.data;

import java.util.Map;

/**
 * Gives what a client session is told about the server and its user when it starts.
 */
public interface SessionServerDataProvider
{
    /**
     * @return the data of the server for the session of the current user
     */
    Map<String, Object> getSessionServerData();
}
