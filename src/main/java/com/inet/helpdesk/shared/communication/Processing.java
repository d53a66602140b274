package com.inet.helpdesk.shared.communication;

/**
 * The processing of tickets by the desktop client: actions with their steps.
 */
public interface Processing
{
    /**
     * Applies an action to a ticket as the current user: the action adds its step with the text.
     *
     * @param ticketId the ticket
     * @param actionId the action
     * @param text the text of the step, may be empty
     * @param html whether the text is HTML
     * @return the id of the new step
     */
    int applyAction( int ticketId, int actionId, String text, boolean html );
}
