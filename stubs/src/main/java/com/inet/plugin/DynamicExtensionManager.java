/*
 * Stand-in for the host framework's DynamicExtensionManager: extensions that may be added and
 * removed while the server runs. It shares the store of the plug-in manager, so both see the same
 * registrations.
 */
package com.inet.plugin;

import java.util.List;

/**
 * Registers extensions at run time.
 */
public class DynamicExtensionManager {

    private static final DynamicExtensionManager INSTANCE = new DynamicExtensionManager();

    /**
     * @return the instance
     */
    public static DynamicExtensionManager getInstance() {
        return INSTANCE;
    }

    /**
     * Registers an extension.
     * @param <T> the extension type
     * @param type the extension type
     * @param extension the extension
     */
    public <T> void register( Class<T> type, T extension ) {
        ServerPluginManager.getInstance().register( type, extension );
    }

    /**
     * Removes an extension.
     * @param <T> the extension type
     * @param type the extension type
     * @param extension the extension
     */
    public <T> void unregister( Class<T> type, T extension ) {
        ServerPluginManager.getInstance().unregister( type, extension );
    }

    /**
     * @param <T> the extension type
     * @param type the extension type
     * @return a new list of the registered extensions
     */
    public <T> List<T> get( Class<T> type ) {
        return ServerPluginManager.getInstance().get( type );
    }
}
