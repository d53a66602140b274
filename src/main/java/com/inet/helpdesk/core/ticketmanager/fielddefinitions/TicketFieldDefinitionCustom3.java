package com.inet.helpdesk.core.ticketmanager.fielddefinitions;

import com.inet.helpdesk.core.ticketmanager.model.Tickets;

/**
 * The column of the third custom field of a ticket.
 */
public class TicketFieldDefinitionCustom3 extends AbstractTicketFieldDefinitionForCustomFields
{
    /**
     * @param prio the sort priority
     */
    public TicketFieldDefinitionCustom3( int prio )
    {
        super( Tickets.FIELD_CUSTOM_3, prio );
    }
}
