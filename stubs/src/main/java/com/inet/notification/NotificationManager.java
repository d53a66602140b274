/*
 * Stand-in for the host framework's NotificationManager: keeps the registered notification
 * generators and the notifications they made, in memory.
 */
package com.inet.notification;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import com.inet.id.GUID;
import com.inet.logging.LogManager;

/**
 * The registered notification generators and their current notifications.
 */
public class NotificationManager {

    private static final NotificationManager INSTANCE      = new NotificationManager();

    private final Map<GUID, String>          periodKeys    = new LinkedHashMap<>();

    private final Map<GUID, Notification>    notifications = new LinkedHashMap<>();

    private final Map<GUID, String>          groupingKeys  = new LinkedHashMap<>();

    /**
     * @return the manager
     */
    public static NotificationManager getInstance() {
        return INSTANCE;
    }

    /**
     * Registers a generator. If no notification of its id was made for its period key yet, it makes
     * one now, which replaces an earlier one of the same id.
     * @param generator the generator
     */
    public synchronized void registerGenerator( NotificationGenerator generator ) {
        GUID id = generator.getId();
        String periodKey = generator.getPeriodKey();
        if( notifications.containsKey( id ) && Objects.equals( periodKeys.get( id ), periodKey ) ) {
            return;
        }
        Notification notification = generator.createNotification();
        periodKeys.put( id, periodKey );
        notifications.put( id, notification );
        groupingKeys.put( id, generator.getGroupingKey() );
        LogManager.getApplicationLogger().info( "Notification: " + notification.getTitle() );
    }

    /**
     * Removes a generator and its notification.
     * @param id the id of the generator
     */
    public synchronized void unregisterGenerator( GUID id ) {
        periodKeys.remove( id );
        notifications.remove( id );
        groupingKeys.remove( id );
    }

    /**
     * @return the current notifications, oldest first
     */
    public synchronized List<Notification> getNotifications() {
        return new ArrayList<>( notifications.values() );
    }

    /**
     * @param groupingKey the key of a {@link NotificationGroup}
     * @return the current notifications of the group, oldest first
     */
    public synchronized List<Notification> getNotifications( String groupingKey ) {
        List<Notification> list = new ArrayList<>();
        notifications.forEach( ( id, notification ) -> {
            if( Objects.equals( groupingKeys.get( id ), groupingKey ) ) {
                list.add( notification );
            }
        } );
        return list;
    }
}
