package com.inet.helpdesk.shared.communication;

import java.io.IOException;

/**
 * Changes the free links between tickets for the desktop client.
 */
public interface UpdateTicketLinks
{
    /**
     * Replaces the tickets a ticket links to, as the signed-in user.
     *
     * @param ticketId the id of the ticket
     * @param linkedTicketIds the ids of the tickets it links to, empty for none
     * @throws IOException if the links can not be changed
     */
    void setLinks( int ticketId, int[] linkedTicketIds ) throws IOException;
}
