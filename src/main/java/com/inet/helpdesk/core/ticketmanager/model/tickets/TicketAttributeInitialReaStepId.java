package com.inet.helpdesk.core.ticketmanager.model.tickets;

import com.inet.helpdesk.core.ticketmanager.model.TicketVOSingle;
import com.inet.usersandgroups.api.BasicFieldValidation;

/**
 * The id of the first rea step of the ticket, the one with the text of the request; null until the
 * step is added.
 */
public class TicketAttributeInitialReaStepId extends TicketAttribute<Integer>
{
    /** The key. */
    public static final String KEY = "initialreastepid";

    /**
     * Create a new field.
     */
    public TicketAttributeInitialReaStepId()
    {
        super( KEY );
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
     * Each ticket keeps its own first step.
     */
    @Override
    public TicketVOSingle getValueSourceForSlaveTicketForEnduser( TicketVOSingle master, TicketVOSingle slave )
    {
        return slave;
    }
}
