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

    private final java.util.Map<String, ClassLoader> dependencies = new java.util.concurrent.ConcurrentHashMap<>();

    /**
     * Adds a plug-in whose classes and resources this plug-in uses.
     * @param pluginId the id of the plug-in it depends on
     * @param loader the class loader that reaches them
     */
    public void addDependency( String pluginId, ClassLoader loader ) {
        dependencies.put( pluginId, loader );
    }
}
