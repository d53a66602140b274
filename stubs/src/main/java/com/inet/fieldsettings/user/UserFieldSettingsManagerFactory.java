/*
 * Stand-in for the host framework's UserFieldSettingsManagerFactory: supplies the manager of the user
 * field settings, so that a plug-in can use its own.
 */
package com.inet.fieldsettings.user;

/**
 * Creates the manager of the user field settings.
 */
@FunctionalInterface
public interface UserFieldSettingsManagerFactory {

    /**
     * @return a new manager
     */
    UserFieldSettingsManager create();
}
