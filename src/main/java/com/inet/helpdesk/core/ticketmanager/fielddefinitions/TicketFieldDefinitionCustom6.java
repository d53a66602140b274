package com.inet.helpdesk.core.ticketmanager.fielddefinitions;

import com.inet.helpdesk.core.ticketmanager.model.Tickets;

/**
 * The column of the sixth custom field of a ticket.
 */
public class TicketFieldDefinitionCustom6 extends AbstractTicketFieldDefinitionForCustomFields
{
    /**
     * @param prio the sort priority
     */
    public TicketFieldDefinitionCustom6( int prio )
    {
        super( Tickets.FIELD_CUSTOM_6, prio );
    }
}
