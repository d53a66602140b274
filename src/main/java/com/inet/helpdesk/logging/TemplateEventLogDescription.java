/*
 * Describes the template event log: a fixed extension name, a localized title, and the inherited
 * columns plus a template column, with the data column kept but moved to the end.
 */
package com.inet.helpdesk.logging;

import com.inet.shared.statistics.eventlog.EventLogColumnDescription;
import com.inet.shared.statistics.eventlog.EventLogDescription;

import java.util.List;

import javax.annotation.Nonnull;

/**
 * Event log description for templates.
 */
public class TemplateEventLogDescription extends EventLogDescription {

    public String getExtensionName() {
        return "helpdesktemplate";
    }

    public String getTitle() {
        return TicketEventLog.MSG.getMsg( "statistics.entry.eventlog.templatelog" );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @Nonnull
    protected List<EventLogColumnDescription> getColumns() {
        List<EventLogColumnDescription> list = super.getColumns();
        // Added before the reordering step, so once the data column is moved, this column sits
        // just ahead of it.
        list.add( new EventLogColumnDescription(
                TicketEventLog.MSG,
                "statistics.entry.eventlog.templatelog.colName",
                258,
                6 ) );
        // move the data column to the end
        for( int i = 0; i < list.size(); i++ ) {
            EventLogColumnDescription col = list.get( i );
            if( col.getKey() == "statistics.entry.eventlog.data" ) {
                // Removing and then re-adding leaves the list size unchanged, and the break stops
                // the moved column from being found again at the end.
                EventLogColumnDescription dataColumn = list.remove( i );
                list.add( dataColumn );
                break;
            }
        }
        return list;
    }
}
