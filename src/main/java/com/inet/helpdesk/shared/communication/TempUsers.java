package com.inet.helpdesk.shared.communication;

import java.util.Map;

/**
 * The temporary users (accounts of the type Temp) for the desktop client.
 */
public interface TempUsers
{
    /**
     * @return the display names of the active temporary users by the ids of their accounts
     */
    Map<String, String> listTempUsers();
}
