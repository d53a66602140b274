/*
 * Stand-in for the host framework's NotificationGroup: registered in the ServerPluginManager, it
 * names a group of notifications (those whose generator gives its key as grouping key), so that
 * they are shown and switched on or off together.
 */
package com.inet.notification;

/**
 * A group of notifications.
 */
public interface NotificationGroup {

    /**
     * @return the key that the generators of the group's notifications give as grouping key
     */
    String getKey();

    /**
     * @return the name of the group in the language of the current request
     */
    String getDisplayName();
}
