package com.inet.helpdesk.core.ticketmanager;

import com.inet.helpdesk.core.ticketmanager.fields.action.ActionVO;
import com.inet.helpdesk.core.ticketmanager.model.ActionCheckError;
import com.inet.helpdesk.core.ticketmanager.model.TicketPermissionContext;
import com.inet.helpdesk.core.ticketmanager.model.TicketVO;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Checks whether the current user may apply an action to a ticket.
 */
public interface TicketActionChecker
{
    /**
     * @param action the action
     * @param ticket the ticket
     * @param ticketPermissionInfo the permissions of the current user on the ticket
     * @return null if the action may be applied, else why not
     */
    @Nullable
    ActionCheckError checkAction( ActionVO action, @Nonnull TicketVO ticket, TicketPermissionContext ticketPermissionInfo );

    /**
     * @param action the action
     * @param ticketid the ticket id
     * @return null if the action may be applied, else why not
     */
    @Nullable
    ActionCheckError checkAction( ActionVO action, int ticketid );

    /**
     * @param actionId the id of an action
     * @return whether the current user may apply the action at all
     */
    boolean checkCurrentUserHasPermissionToExecuteAction( int actionId );
}
