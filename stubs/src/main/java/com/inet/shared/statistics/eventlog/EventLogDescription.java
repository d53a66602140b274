/*
 * Stand-in for the host framework's EventLogDescription: how the statistics show one event log
 * (registered by name, with a title and columns).
 */
package com.inet.shared.statistics.eventlog;

import java.util.ArrayList;
import java.util.List;

import com.inet.classloader.I18nMessages;
import com.inet.plugin.NamedExtension;

/**
 * The description of an event log; the extension name is the name of the log.
 */
public abstract class EventLogDescription implements NamedExtension {

    private static final I18nMessages MSG = new I18nMessages( EventLogColumns.class.getName(), EventLogColumns.class );

    /**
     * @return the title of the log in the client's language
     */
    public abstract String getTitle();

    /**
     * Returns the columns every event log has: time, event type, user, message and data.
     * @return a new, changeable list of the columns
     */
    protected List<EventLogColumnDescription> getColumns() {
        List<EventLogColumnDescription> list = new ArrayList<>();
        list.add( new EventLogColumnDescription( MSG, "statistics.entry.eventlog.time", 93, 0 ) );
        list.add( new EventLogColumnDescription( MSG, "statistics.entry.eventlog.type", 12, 1 ) );
        list.add( new EventLogColumnDescription( MSG, "statistics.entry.eventlog.user", 12, 2 ) );
        list.add( new EventLogColumnDescription( MSG, "statistics.entry.eventlog.message", 12, 3 ) );
        list.add( new EventLogColumnDescription( MSG, "statistics.entry.eventlog.data", 12, 5 ) );
        return list;
    }
}
