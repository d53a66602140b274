/*
 * Stand-in for the host framework's PermissionNotificationGenerator: a notification generator whose
 * notifications are shown only to the users who hold one of its permissions.
 */
package com.inet.notification;

import java.util.Arrays;
import java.util.List;

import com.inet.permissions.Permission;

/**
 * Makes notifications for the users with one of the given permissions.
 */
public abstract class PermissionNotificationGenerator extends NotificationGenerator {

    private final List<Permission> permissions;

    /**
     * @param permissions the permissions of which a user needs one to see the notifications
     */
    public PermissionNotificationGenerator( Permission... permissions ) {
        this.permissions = List.copyOf( Arrays.asList( permissions ) );
    }

    /**
     * @return the permissions of which a user needs one to see the notifications
     */
    public List<Permission> getPermissions() {
        return permissions;
    }
}
