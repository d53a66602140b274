/*
 * Stand-in for the host framework's NotificationGenerator: the source of a notification,
 * identified by an id; a notification is made once per period key.
 */
package com.inet.notification;

import com.inet.id.GUID;

/**
 * Makes a notification; registered with the {@link NotificationManager}.
 */
public abstract class NotificationGenerator {

    /**
     * @return the id; a generator registered with the id of another replaces it
     */
    public abstract GUID getId();

    /**
     * Returns the period key. The manager makes a new notification only when the key differs from
     * the one of the last notification of the same id.
     * @return the period key
     */
    public abstract String getPeriodKey();

    /**
     * @return the notification
     */
    public abstract Notification createNotification();

    /**
     * @return the key of the {@link NotificationGroup} the notification belongs to, null for none
     */
    public String getGroupingKey() {
        return null;
    }
}
