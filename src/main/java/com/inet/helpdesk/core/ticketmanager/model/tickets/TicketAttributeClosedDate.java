package com.inet.helpdesk.core.ticketmanager.model.tickets;

import com.inet.helpdesk.core.ticketmanager.model.TicketVOSingle;
import com.inet.helpdesk.usersandgroups.HDFieldDisplayNameProvider;
import com.inet.search.SearchDataType;
import com.inet.search.SearchTag;

/**
 * The date when the ticket was closed
 */
public class TicketAttributeClosedDate extends TicketAttribute<Long>
{

    public static final String KEY = "closeddate";

    /**
     * Create a new field.
     */
    public TicketAttributeClosedDate()
    {
        super( createSearchTag() );
    }

    private static SearchTag createSearchTag()
    {
        return new SearchTag( KEY, SearchDataType.Date, false, 100, ()->HDFieldDisplayNameProvider.getStaticTicketFieldDisplayName( KEY ) );
    }

    /**
     * {@inheritDoc}
     */
    @Override public void validate( Long value )
    {
        // Only the inherited check runs, so a null closed date passes, unlike the inquiry date,
        // which must be set.
        super.validate( value );
    }

    /**
     * @see TicketAttribute#getValueSourceForSlaveTicketForEnduser(TicketVOSingle, TicketVOSingle)
     * 
     * @param master the master ticket, never null
     * @param slave the slave ticket, never null
     * @return the master ticket
     */
    @Override
    public TicketVOSingle getValueSourceForSlaveTicketForEnduser( TicketVOSingle master, TicketVOSingle slave )
    {
        // Enduser views of a slave ticket show the master's closed date.
        return master;
    }
}
