/*
 * Stand-in for the host framework's description of a loaded plug-in.
 */
package com.inet.plugin;

/**
 * The description of a loaded plug-in, read from its {@link PluginInfo}.
 */
public class ServerPluginDescription {

    private final String id;

    private final String version;

    /**
     * Creates the description.
     * @param id the plug-in id
     * @param version the version
     */
    public ServerPluginDescription( String id, String version ) {
        this.id = id;
        this.version = version;
    }

    /**
     * @return the plug-in id
     */
    public String getId() {
        return id;
    }

    /**
     * @return the version
     */
    public String getVersion() {
        return version;
    }
}
