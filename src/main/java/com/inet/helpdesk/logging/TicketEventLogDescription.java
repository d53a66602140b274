/*
 * Describes the ticket event log: a fixed extension name, a localized title, and the inherited
 * columns with the data column replaced by a single ticket column.
 */
package com.inet.helpdesk.logging;

import com.inet.shared.statistics.eventlog.EventLogColumnDescription;
import com.inet.shared.statistics.eventlog.EventLogDescription;

import java.util.List;

import javax.annotation.Nonnull;

/**
 * Event log description for tickets.
 */
public class TicketEventLogDescription extends EventLogDescription {

    @Nonnull
    public String getExtensionName() {
        return "helpdeskticket";
    }

    @Nonnull
    public String getTitle() {
        return TicketEventLog.MSG.getMsg( "statistics.entry.eventlog.ticketlog" );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @Nonnull
    protected List<EventLogColumnDescription> getColumns() {
        List<EventLogColumnDescription> list = super.getColumns();
        // Only the first column with the data key is removed, because the break ends the scan.
        for( int i = 0; i < list.size(); i++ ) {
            EventLogColumnDescription col = list.get( i );
            if( col.getKey() == "statistics.entry.eventlog.data" ) {
                list.remove( i );
                break;
            }
        }
        // Appended last, so the ticket column always ends the returned list.
        list.add( new EventLogColumnDescription(
                TicketEventLog.MSG,
                "statistics.entry.eventlog.ticketlog.colName",
                260,
                6 ) );
        return list;
    }
}
