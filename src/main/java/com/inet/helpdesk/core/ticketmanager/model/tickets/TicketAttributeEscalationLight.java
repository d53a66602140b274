package com.inet.helpdesk.core.ticketmanager.model.tickets;

import com.inet.helpdesk.core.ticketmanager.model.TicketVOSingle;

/**
 * The escalation state of the ticket as a traffic light; null if the ticket is not escalated.
 */
public class TicketAttributeEscalationLight extends TicketAttribute<TicketAttributeEscalationLight.Value>
{
    /** The key. */
    public static final String KEY = "escalationlight";

    /**
     * The states of the light.
     */
    public enum Value
    {
        /** the escalation time is far ahead */
        green,
        /** the escalation time comes near */
        yellow,
        /** the escalation time is very near */
        red,
        /** the escalation time has passed */
        attention
    }

    /**
     * Create a new field.
     */
    public TicketAttributeEscalationLight()
    {
        super( KEY );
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
