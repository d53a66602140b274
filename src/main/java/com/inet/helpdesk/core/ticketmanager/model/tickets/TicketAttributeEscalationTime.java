package com.inet.helpdesk.core.ticketmanager.model.tickets;

import com.inet.helpdesk.core.ticketmanager.model.TicketVOSingle;
import com.inet.helpdesk.usersandgroups.HDFieldDisplayNameProvider;
import com.inet.search.SearchDataType;
import com.inet.search.SearchTag;

/**
 * The point in time at which the current rea step of the ticket escalates; null if it does not.
 */
public class TicketAttributeEscalationTime extends TicketAttribute<Long>
{
    /** The key. */
    public static final String KEY = "escalationtime";

    /**
     * Create a new field.
     */
    public TicketAttributeEscalationTime()
    {
        super( new SearchTag( KEY, SearchDataType.Date, false, 100, () -> HDFieldDisplayNameProvider.getStaticTicketFieldDisplayName( KEY ) ) );
    }

    /**
     * The escalation is that of the master.
     */
    @Override
    public TicketVOSingle getValueSourceForSlaveTicketForEnduser( TicketVOSingle master, TicketVOSingle slave )
    {
        return master;
    }
}
