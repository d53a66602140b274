package com.inet.helpdesk.shared.communication;

import java.util.Set;

/**
 * Changes the links of a ticket to other tickets.
 */
public interface UpdateTicketLinks
{
    /**
     * Sets the tickets a ticket links to.
     *
     * @param ticketId the ticket
     * @param linkedTicketIds the tickets it links to from now on, empty for none
     * @return the id of the step that records the change
     */
    int updateTicketLinks( int ticketId, Set<Integer> linkedTicketIds );
}
