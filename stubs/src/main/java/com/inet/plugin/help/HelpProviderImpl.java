/*
 * Stand-in for the host framework's HelpProviderImpl: a plug-in's part of the online help, the pages
 * whose keys start with its key; a page is shown to a user who holds one of its permissions (a null
 * permission: to everyone).
 */
package com.inet.plugin.help;

import java.util.Arrays;

import com.inet.permissions.Permission;
import com.inet.permissions.SystemPermissionChecker;
import com.inet.usersandgroups.api.user.UserManager;

/**
 * Provides help pages.
 */
public abstract class HelpProviderImpl {

    private final String       key;

    private final int          priority;

    private final Permission[] permissions;

    /**
     * @param key the key of the pages of this provider
     * @param priority the position of the provider in the table of contents
     * @param permissions the permissions that show the pages, one of them is needed; a null permission
     *            shows them to everyone
     */
    public HelpProviderImpl( String key, int priority, Permission... permissions ) {
        this.key = key;
        this.priority = priority;
        this.permissions = permissions;
    }

    /**
     * @return the key of the pages of this provider
     */
    public String getKey() {
        return key;
    }

    /**
     * @return the position of the provider in the table of contents
     */
    public int getPriority() {
        return priority;
    }

    /**
     * @param helpPage a page of this provider
     * @return whether the current user may see the page: the provider has a null permission or the user
     *         holds one of its permissions
     */
    public boolean isVisible( HelpPage helpPage ) {
        if( Arrays.asList( permissions ).contains( null ) ) {
            return true;
        }
        return SystemPermissionChecker.hasAnyPermission( UserManager.getInstance().getCurrentUserAccount(), permissions );
    }
}
