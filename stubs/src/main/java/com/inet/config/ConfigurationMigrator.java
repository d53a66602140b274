/*
 * Stand-in for the host framework's ConfigurationMigrator: a plug-in's step that brings stored
 * settings of an older form up to date.
 */
package com.inet.config;

/**
 * Brings the settings of a configuration up to date.
 */
public interface ConfigurationMigrator {

    /**
     * Migrates the settings in place; it must leave settings that are up to date unchanged.
     * @param config the configuration
     */
    void migrate( Configuration config );
}
