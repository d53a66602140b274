/*
 * Stand-in for the host framework's NotificationSettings: which channels (dispatchers) a user has
 * switched on for each kind of notification; stored as JSON in the user field
 * "notificationsettings".
 */
package com.inet.notification;

import java.util.HashMap;
import java.util.Map;

import com.inet.annotations.JsonData;

/**
 * The notification settings of a user.
 */
@JsonData
public class NotificationSettings {

    private Map<String, Map<String, Boolean>> activeStates;

    private boolean                           defaultActive;

    /**
     * @param activeStates by kind of notification, whether each dispatcher (such as
     *            "notificationdispatcher.email") is switched on
     * @param defaultActive whether a dispatcher that the map does not name is switched on
     */
    public NotificationSettings( Map<String, Map<String, Boolean>> activeStates, boolean defaultActive ) {
        this.activeStates = new HashMap<>( activeStates );
        this.defaultActive = defaultActive;
    }

    /**
     * @param type the kind of notification, e.g. "system"
     * @param dispatcher the dispatcher
     * @return whether the dispatcher is switched on for the kind
     */
    public boolean isActive( String type, String dispatcher ) {
        Map<String, Boolean> states = activeStates.get( type );
        Boolean active = states == null ? null : states.get( dispatcher );
        return active != null ? active.booleanValue() : defaultActive;
    }
}
