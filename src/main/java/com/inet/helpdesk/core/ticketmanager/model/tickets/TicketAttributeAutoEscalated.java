package com.inet.helpdesk.core.ticketmanager.model.tickets;

import com.inet.helpdesk.core.ticketmanager.model.TicketVOSingle;
import com.inet.usersandgroups.api.BasicFieldValidation;

/**
 * Whether the ticket was escalated automatically.
 */
public class TicketAttributeAutoEscalated extends TicketAttribute<Boolean>
{
    /** The key. */
    public static final String KEY = "autoescalated";

    /**
     * Create a new field.
     */
    public TicketAttributeAutoEscalated()
    {
        super( KEY, Boolean.FALSE );
    }

    @Override
    public void validate( Boolean value )
    {
        super.validate( value );
        BasicFieldValidation.throwIfNull( value );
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
