/*
 * Stand-in for the host framework's RecoveryConfiguration: what the core plug-in gives the recovery
 * mode of the server, which starts on a configuration of its own to repair the server's settings.
 */
package com.inet.config.recovery;

/**
 * The configuration the recovery mode starts with.
 */
public interface RecoveryConfiguration {

    /**
     * @return the name of the configuration that the recovery mode works on
     */
    String getConfigurationName();
}
