package com.inet.helpdesk.plugin;

/**
 * An entry of a server plug-in into the clients: registered in the ServerPluginManager, it is listed by the
 * {@link ClientPluginsServlet} while its plug-in is loaded, and a client opens its path.
 */
public interface PluginEntryPoint
{
    /**
     * @return the id of the server plug-in the entry belongs to
     */
    String getPluginId();

    /**
     * @return the name of the entry in the language of the current request
     */
    String getDisplayName();

    /**
     * @return the path below the server's address that a client opens for the entry
     */
    String getPath();
}
