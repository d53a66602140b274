package com.inet.helpdesk.shared.communication;

import java.io.IOException;

/**
 * Deletes tickets for the desktop client.
 */
public interface DeleteTickets
{
    /**
     * Gives tickets the deleted status; a ticket the signed-in user may not change or that another session has open
     * stays as it is.
     *
     * @param ticketIds the ids of the tickets
     * @param sessionId the id of the client's session
     * @return the ids of the tickets deleted
     * @throws IOException if the tickets can not be written
     */
    int[] deleteTickets( int[] ticketIds, Integer sessionId ) throws IOException;
}
