package com.inet.helpdesk.core.ticketmanager.fielddefinitions;

import com.inet.helpdesk.core.ticketmanager.model.Tickets;

/**
 * The column of the appointment agreed for a ticket.
 */
public class TicketFieldDefinitionAppointment extends AbstractTicketFieldDefinitionWithDate
{
    /**
     * @param prio the sort priority
     */
    public TicketFieldDefinitionAppointment( int prio )
    {
        super( Tickets.ATTRIBUTE_TERMINVEREINBARUNG, false, prio );
    }
}
