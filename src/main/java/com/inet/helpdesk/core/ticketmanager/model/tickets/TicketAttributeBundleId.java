package com.inet.helpdesk.core.ticketmanager.model.tickets;

import com.inet.helpdesk.core.ticketmanager.model.TicketVOSingle;
import com.inet.search.SearchDataType;
import com.inet.search.SearchTag;
import com.inet.usersandgroups.api.BasicFieldValidation;

/**
 * The ticket id of the master of the bundle the ticket belongs to: the ticket's own id for the
 * master, null for a ticket that is not bundled.
 */
public class TicketAttributeBundleId extends TicketAttribute<Integer>
{
    /** The key. */
    public static final String KEY = "bundleid";

    /**
     * Create a new field.
     */
    public TicketAttributeBundleId()
    {
        super( new SearchTag( KEY, SearchDataType.Integer, false, 100 ) );
    }

    @Override
    public void validate( Integer value )
    {
        super.validate( value );
        if( value != null )
        {
            BasicFieldValidation.throwIfNegative( value.intValue() );
        }
    }

    /**
     * The slave keeps its own bundle id, so it is still seen as a slave.
     */
    @Override
    public TicketVOSingle getValueSourceForSlaveTicketForEnduser( TicketVOSingle master, TicketVOSingle slave )
    {
        return slave;
    }
}
