package com.inet.helpdesk.notification;

import com.inet.classloader.I18nMessages;
import com.inet.notification.NotificationGroup;

/**
 * The group of the notifications to the members of a resource about the tickets of the resource, as the notification
 * settings of the resource choose them.
 */
public class ResourceNotificationGroup implements NotificationGroup
{
    /** The grouping key of the notifications of the group. */
    public static final String        KEY = "helpdesk.notification.resource";

    private static final I18nMessages MSG = new I18nMessages( "com.inet.helpdesk.notification.i18n.LanguageResources", ResourceNotificationGroup.class );

    /**
     * {@inheritDoc}
     */
    @Override
    public String getKey()
    {
        return KEY;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getDisplayName()
    {
        return MSG.getMsg( "notificationgroup.resource" );
    }
}
