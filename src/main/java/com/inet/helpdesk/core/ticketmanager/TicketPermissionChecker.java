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
}
