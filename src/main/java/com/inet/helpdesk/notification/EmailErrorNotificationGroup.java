package com.inet.helpdesk.notification;

import com.inet.classloader.I18nMessages;
import com.inet.notification.NotificationGroup;

/**
 * The group of the notifications about mail accounts that can not be read (those of
 * {@code srv.mail.MailConnectionErrorNotification}).
 */
public class EmailErrorNotificationGroup implements NotificationGroup
{
    /** The grouping key of the notifications of the group. */
    public static final String        KEY = "helpdesk.notification.email.errors";

    private static final I18nMessages MSG = new I18nMessages( "com.inet.helpdesk.notification.i18n.LanguageResources", EmailErrorNotificationGroup.class );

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
        return MSG.getMsg( "notificationgroup.email.errors" );
    }
}
