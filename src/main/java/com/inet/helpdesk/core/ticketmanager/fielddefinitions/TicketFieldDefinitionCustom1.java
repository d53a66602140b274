package com.inet.helpdesk.core.ticketmanager.fielddefinitions;

import com.inet.helpdesk.core.ticketmanager.model.Tickets;

/**
 * The column of the first custom field of a ticket.
 */
public class TicketFieldDefinitionCustom1 extends AbstractTicketFieldDefinitionForCustomFields
{
    /**
     * @param prio the sort priority
     */
    public TicketFieldDefinitionCustom1( int prio )
    {
        super( Tickets.FIELD_CUSTOM_1, prio );
    }
}
