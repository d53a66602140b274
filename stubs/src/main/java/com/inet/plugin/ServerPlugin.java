/*
 * Stand-in for the host framework's plug-in interface (the framework that loads this plug-in is
 * not part of this repository). The host calls the methods in the order preInit, registerHelp,
 * registerExtension, init.
 */
package com.inet.plugin;

/**
 * A server plug-in as the host loads it.
 */
public interface ServerPlugin {

    /**
     * Called first, before any extension is registered.
     * @param spd the description of this plug-in
     */
    default void preInit( ServerPluginDescription spd ) {
    }

    /**
     * Registers the help pages of this plug-in.
     * @param container the help container of the host
     */
    default void registerHelp( HelpProviderContainer container ) {
    }

    /**
     * Registers the extensions of this plug-in.
     * @param spm the plug-in manager
     */
    void registerExtension( ServerPluginManager spm );

    /**
     * Called after all plug-ins have registered their extensions.
     * @param spm the plug-in manager
     */
    void init( ServerPluginManager spm );

    /**
     * Called when the server is reset.
     */
    default void reset() {
    }

    /**
     * Called when the server is restarted.
     */
    default void restart() {
    }
}
