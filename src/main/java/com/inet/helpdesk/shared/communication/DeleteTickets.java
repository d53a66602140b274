package com.inet.helpdesk.shared.communication;

import java.util.List;

/**
 * Deletes tickets for good.
 */
public interface DeleteTickets
{
    /**
     * Deletes tickets with their steps for good: each one that is in a deleted status, that the current user may
     * write, that is no master of a bundle and that no desktop client holds open; the others stay.
     *
     * @param ticketIds the tickets
     * @return the ids of the tickets that were deleted
     */
    List<Integer> deleteTickets( List<Integer> ticketIds );
}
