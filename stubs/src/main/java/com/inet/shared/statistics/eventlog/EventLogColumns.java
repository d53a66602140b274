/*
 * Stand-in for the host framework's labels of the common event log columns.
 */
package com.inet.shared.statistics.eventlog;

import java.util.ListResourceBundle;

/**
 * The labels of the common event log columns.
 */
public class EventLogColumns extends ListResourceBundle {

    @Override
    protected Object[][] getContents() {
        return new Object[][] { { "statistics.entry.eventlog.time", "Time" }, { "statistics.entry.eventlog.type", "Event" },
                        { "statistics.entry.eventlog.user", "User" }, { "statistics.entry.eventlog.message", "Message" },
                        { "statistics.entry.eventlog.data", "Data" } };
    }
}
