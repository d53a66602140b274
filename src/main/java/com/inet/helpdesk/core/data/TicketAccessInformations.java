package com.inet.helpdesk.core.data;

/**
 * The occupancy of one open ticket (bundle).
 */
public interface TicketAccessInformations
{
    /**
     * @param sessionId the id of a session
     * @return whether the session has the ticket open
     */
    boolean isInTicket( int sessionId );

    /**
     * @return the name of the user who may write the ticket, "" for none
     */
    String getTicketOwnerName();

    /**
     * @return the id of the session that may write the ticket, 0 for none
     */
    int getTicketOwnerSessionId();
}
