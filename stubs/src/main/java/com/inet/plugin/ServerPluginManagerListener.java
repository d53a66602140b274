/*
 * Stand-in for the host framework's ServerPluginManagerListener: registered in the
 * ServerPluginManager, it is told when the state of the plug-in manager changes.
 */
package com.inet.plugin;

import com.inet.plugin.ServerPluginManager.ServerPluginManagerState;

/**
 * Listens to the state of the plug-in manager.
 */
public interface ServerPluginManagerListener {

    /**
     * Called after the state of the plug-in manager changed, for example to
     * {@link ServerPluginManagerState#RUNNING} once all plug-ins are started.
     * @param state the new state
     */
    void stateChanged( ServerPluginManagerState state );
}
