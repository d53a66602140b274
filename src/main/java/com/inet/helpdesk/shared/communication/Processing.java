package com.inet.helpdesk.shared.communication;

import java.io.IOException;

/**
 * The processing of tickets by the desktop client: it applies the actions of its users to tickets.
 */
public interface Processing
{
    /**
     * Applies an action to a ticket as the signed-in user: the ticket gets a step of the action with the text, and the
     * processing time of its bundle is summed up again.
     *
     * @param ticketId the id of the ticket
     * @param actionId the id of the action
     * @param text the text of the step, may be empty
     * @param html whether the text is HTML
     * @return the id of the new step
     * @throws IOException if there is no such action
     */
    int applyAction( int ticketId, int actionId, String text, boolean html ) throws IOException;
}
