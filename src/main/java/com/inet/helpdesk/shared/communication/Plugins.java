package com.inet.helpdesk.shared.communication;

import java.util.Map;

import javax.annotation.Nullable;

/**
 * What the plug-ins of the desktop client ask the server: its state, the loaded server plug-ins and users by the ids of
 * their accounts.
 */
public interface Plugins
{
    /**
     * @return whether the server is initialized
     */
    boolean isServerInitialized();

    /**
     * @param pluginId the id of a server plug-in
     * @return whether it is loaded
     */
    boolean isPluginLoaded( String pluginId );

    /**
     * @param accountId the id of a user account
     * @return the user as the user response of the server, null if there is none
     */
    @Nullable
    Map<String, Object> getUser( String accountId );
}
