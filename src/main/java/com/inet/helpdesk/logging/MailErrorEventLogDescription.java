/*
 * Describes the mail error event log: a fixed extension name, a title looked up from the ticket
 * log messages, and the inherited columns with the data column swapped for account and error
 * message columns.
 */
package com.inet.helpdesk.logging;

import com.inet.shared.statistics.eventlog.EventLogColumnDescription;
import com.inet.shared.statistics.eventlog.EventLogDescription;

import java.util.List;

import javax.annotation.Nonnull;

/**
 * Event log description for mail errors.
 */
public class MailErrorEventLogDescription extends EventLogDescription{
    
    @Nonnull
    public String getExtensionName(){
        return "helpdeskmail";
    }

    @Nonnull
    public String getTitle(){
        return TicketEventLog.MSG.getMsg("statistics.entry.eventlog.helpdeskmail");
    }

    @Override
    @Nonnull
    protected List<EventLogColumnDescription> getColumns(){
        List<EventLogColumnDescription> list = super.getColumns();
        // The loop breaks after the first matching key, so at most one column is removed.
        for(int i=0; i<list.size(); i++) {
            EventLogColumnDescription col = list.get( i );
            if(col.getKey() == "statistics.entry.eventlog.data") {
                list.remove( i );
                break;
            }
        }
        // Appended after the removal, so the account and error message columns end the list in
        // this order.
        list.add(new EventLogColumnDescription(MailErrorEventLog.MSG, "statistics.entry.eventlog.helpdeskmail.colName.account", 258, 6));
        list.add(new EventLogColumnDescription(MailErrorEventLog.MSG, "statistics.entry.eventlog.helpdeskmail.colName.errorMsg", 2, 7));
        return list;
    }
}
