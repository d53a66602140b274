package com.inet.helpdesk.logging;

import com.inet.classloader.I18nMessages;

/**
 * The texts of the server's event logs: their titles and column names, and the messages of the
 * logged events.
 */
public final class TicketEventLog
{
    /**
     * The texts of the event logs.
     */
    public static final I18nMessages MSG = new I18nMessages( "com.inet.helpdesk.logging.i18n.LanguageResources", TicketEventLog.class );

    private TicketEventLog()
    {
    }
}
