/*
 * Stand-in for the host framework's ConfigHelpProvider: the help of the configuration pages, shown to
 * the holders of its permission unless a plug-in widens it for some pages.
 */
package com.inet.plugin.help;

import com.inet.permissions.Permission;

/**
 * Provides the help pages of the configuration.
 */
public class ConfigHelpProvider extends HelpProviderImpl {

    /**
     * @param key the key of the pages
     * @param priority the position in the table of contents
     * @param permission the permission that shows the pages
     */
    public ConfigHelpProvider( String key, int priority, Permission permission ) {
        super( key, priority, permission );
    }
}
