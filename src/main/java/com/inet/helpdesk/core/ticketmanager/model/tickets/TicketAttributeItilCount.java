package com.inet.helpdesk.core.ticketmanager.model.tickets;

import com.inet.helpdesk.core.ticketmanager.model.TicketVOSingle;
import com.inet.search.SearchDataType;
import com.inet.search.SearchTag;
import com.inet.usersandgroups.api.BasicFieldValidation;

/**
 * The number of tickets linked to the ticket as ITIL master or slave.
 */
public class TicketAttributeItilCount extends TicketAttribute<Integer>
{
    /** The key. */
    public static final String KEY = "itilcount";

    /**
     * Create a new field.
     */
    public TicketAttributeItilCount()
    {
        super( new SearchTag( KEY, SearchDataType.Integer, false, 100 ), Integer.valueOf( 0 ) );
    }

    @Override
    public void validate( Integer value )
    {
        super.validate( value );
        BasicFieldValidation.throwIfNull( value );
        BasicFieldValidation.throwIfNegative( value.intValue() );
    }

    /**
     * Each ticket has its own links.
     */
    @Override
    public TicketVOSingle getValueSourceForSlaveTicketForEnduser( TicketVOSingle master, TicketVOSingle slave )
    {
        return slave;
    }
}
