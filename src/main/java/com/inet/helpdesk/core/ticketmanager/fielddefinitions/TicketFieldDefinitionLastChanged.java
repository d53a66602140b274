package com.inet.helpdesk.core.ticketmanager.fielddefinitions;

import com.inet.helpdesk.core.ticketmanager.model.Tickets;

/**
 * The column of the time of the last change of a ticket.
 */
public class TicketFieldDefinitionLastChanged extends AbstractTicketFieldDefinitionWithDate
{
    /**
     * @param prio the sort priority
     */
    public TicketFieldDefinitionLastChanged( int prio )
    {
        super( Tickets.ATTRIBUTE_LAST_CHANGED, true, prio );
    }
}
