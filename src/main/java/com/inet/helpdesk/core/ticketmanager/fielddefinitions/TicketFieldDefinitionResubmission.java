package com.inet.helpdesk.core.ticketmanager.fielddefinitions;

import com.inet.helpdesk.core.ticketmanager.model.Tickets;

/**
 * The column of the date at which a ticket is submitted again.
 */
public class TicketFieldDefinitionResubmission extends AbstractTicketFieldDefinitionWithDate
{
    /**
     * @param prio the sort priority
     */
    public TicketFieldDefinitionResubmission( int prio )
    {
        super( Tickets.ATTRIBUTE_WIEDERVORLAGEDATE, true, prio );
    }
}
