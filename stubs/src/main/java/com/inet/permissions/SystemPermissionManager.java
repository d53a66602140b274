/*
 * Stand-in for the host framework's SystemPermissionManager: the registry of the system
 * permissions.
 */
package com.inet.permissions;

/**
 * Registers system permissions.
 */
public class SystemPermissionManager {

    /**
     * Registers a permission; a permission already registered under the key is returned instead.
     * @param key the key
     * @param category the key of the category
     * @param parentKey the key of the permission this one extends, null if none
     * @param sortId the position in lists
     * @param hidden whether the permission is left out of the lists of permissions
     * @param context the class whose i18n bundle holds the display name
     * @return the permission
     */
    public static Permission add( String key, String category, String parentKey, int sortId, boolean hidden, Class<?> context ) {
        return Permission.register( new Permission( key, category, parentKey, sortId, hidden, context ) );
    }
}
