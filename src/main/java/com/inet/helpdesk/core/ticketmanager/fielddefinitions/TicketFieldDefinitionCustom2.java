package com.inet.helpdesk.core.ticketmanager.fielddefinitions;

import com.inet.helpdesk.core.ticketmanager.model.Tickets;

/**
 * The column of the second custom field of a ticket.
 */
public class TicketFieldDefinitionCustom2 extends AbstractTicketFieldDefinitionForCustomFields
{
    /**
     * @param prio the sort priority
     */
    public TicketFieldDefinitionCustom2( int prio )
    {
        super( Tickets.FIELD_CUSTOM_2, prio );
    }
}
