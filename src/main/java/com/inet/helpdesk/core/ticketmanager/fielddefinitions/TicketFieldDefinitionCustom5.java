package com.inet.helpdesk.core.ticketmanager.fielddefinitions;

import com.inet.helpdesk.core.ticketmanager.model.Tickets;

/**
 * The column of the fifth custom field of a ticket.
 */
public class TicketFieldDefinitionCustom5 extends AbstractTicketFieldDefinitionForCustomFields
{
    /**
     * @param prio the sort priority
     */
    public TicketFieldDefinitionCustom5( int prio )
    {
        super( Tickets.FIELD_CUSTOM_5, prio );
    }
}
