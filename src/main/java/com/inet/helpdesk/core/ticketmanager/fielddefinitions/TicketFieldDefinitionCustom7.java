package com.inet.helpdesk.core.ticketmanager.fielddefinitions;

import com.inet.helpdesk.core.ticketmanager.model.Tickets;

/**
 * The column of the seventh custom field of a ticket.
 */
public class TicketFieldDefinitionCustom7 extends AbstractTicketFieldDefinitionForCustomFields
{
    /**
     * @param prio the sort priority
     */
    public TicketFieldDefinitionCustom7( int prio )
    {
        super( Tickets.FIELD_CUSTOM_7, prio );
    }
}
