/*
 * Stand-in for the host framework's Notification: a message to the users of the server, with a
 * title and a critical flag.
 */
package com.inet.notification;

/**
 * A notification.
 */
public class Notification {

    private final String title;

    private final String message;

    private boolean      critical;

    /**
     * @param title the title
     * @param message the message
     */
    public Notification( String title, String message ) {
        this.title = title;
        this.message = message;
    }

    /**
     * @param critical whether the notification tells of a fault that needs action
     */
    public void setCritical( boolean critical ) {
        this.critical = critical;
    }

    /**
     * @return the title
     */
    public String getTitle() {
        return title;
    }

    /**
     * @return the message
     */
    public String getMessage() {
        return message;
    }

    /**
     * @return whether the notification tells of a fault that needs action
     */
    public boolean isCritical() {
        return critical;
    }
}
