package com.inet.helpdesk.core.ticketmanager;

import com.inet.helpdesk.core.ticketmanager.model.TicketPermissionContext;
import com.inet.helpdesk.core.ticketmanager.model.TicketVO;

import javax.annotation.Nullable;

/**
 * Tells the permissions of the current user on tickets.
 */
public interface TicketPermissionChecker
{
    /**
     * @param ticketId the ticket id
     * @return the permissions of the current user on the ticket, null for an unknown ticket
     */
    @Nullable
    TicketPermissionContext getTicketPermissionInfo( int ticketId );

    /**
     * @param ticket the ticket
     * @return the permissions of the current user on the ticket
     */
    TicketPermissionContext getTicketPermissionInfo( TicketVO ticket );

    /**
     * @param ticketId the ticket id
     * @return whether the current user may read the ticket; false for an unknown ticket
     */
    boolean checkCurrentUserCanReadTicket( int ticketId );

    /**
     * @param ticketId the ticket id
     * @return whether the current user may change the ticket; false for an unknown ticket
     */
    boolean checkCurrentUserCanWriteTicket( int ticketId );

    /**
     * @param reaStepId the id of a step
     * @return whether the current user may read the step; false for an unknown step
     */
    boolean checkCurrentUserCanReadReaStep( int reaStepId );
}
