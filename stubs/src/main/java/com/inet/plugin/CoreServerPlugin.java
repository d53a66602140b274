/*
 * Stand-in for the host framework's CoreServerPlugin: the plug-in that makes the server's application
 * (flag "core" in its PluginInfo); it describes the application and gives the configuration the
 * recovery mode starts with.
 */
package com.inet.plugin;

import com.inet.config.recovery.RecoveryConfiguration;

/**
 * The core plug-in of the server.
 */
public interface CoreServerPlugin {

    /**
     * @return the configuration the recovery mode of the server starts with
     */
    RecoveryConfiguration getRecoveryLauncher();

    /**
     * @return the description of the application
     */
    ApplicationDescription getApplicationDescription();
}
