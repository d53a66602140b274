package com.inet.helpdesk.core.ticketmanager.fielddefinitions;

import com.inet.helpdesk.core.ticketmanager.model.Tickets;

/**
 * The column of the fourth custom field of a ticket.
 */
public class TicketFieldDefinitionCustom4 extends AbstractTicketFieldDefinitionForCustomFields
{
    /**
     * @param prio the sort priority
     */
    public TicketFieldDefinitionCustom4( int prio )
    {
        super( Tickets.FIELD_CUSTOM_4, prio );
    }
}
