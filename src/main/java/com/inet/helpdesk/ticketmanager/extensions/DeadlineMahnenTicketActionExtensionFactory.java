package com.inet.helpdesk.ticketmanager.extensions;

import com.inet.helpdesk.core.ticketmanager.ExtensionArguments;
import com.inet.helpdesk.core.ticketmanager.extension.TicketActionExtension;
import com.inet.helpdesk.core.ticketmanager.extension.TicketActionExtensionFactory;
import com.inet.helpdesk.core.ticketmanager.fields.action.ActionVO;
import com.inet.helpdesk.core.ticketmanager.model.MutableReaStepData;
import com.inet.helpdesk.core.ticketmanager.model.TicketPermissionContext;
import com.inet.helpdesk.core.ticketmanager.model.TicketVO;
import com.inet.helpdesk.core.ticketmanager.model.Tickets;
import com.inet.helpdesk.core.ticketmanager.model.operation.OperationChangedTicket;

import javax.annotation.Nonnull;

/**
 * The reminder of a missed deadline (-5, run by the server): it is only possible on a ticket whose deadline has
 * passed, and it marks the ticket as reminded (tblBuendel.DeadLine), so that the deadline is reminded once, and tells
 * the search index that the deadline has failed.
 */
public class DeadlineMahnenTicketActionExtensionFactory implements TicketActionExtensionFactory
{
    /** The action that reminds of a missed deadline. */
    public static final int ACTION_DEADLINE_REMINDER = -5;

    @Override
    public String checkActionPreconditions( TicketVO ticket, ActionVO action, TicketPermissionContext ticketPermissionInfo )
    {
        if( action == null || action.getId() != ACTION_DEADLINE_REMINDER || ticket == null )
        {
            return null;
        }
        Long deadline = ticket.getDeadline();
        return deadline != null && deadline.longValue() < System.currentTimeMillis() ? null : Tickets.MSG.getMsg( "error.deadlineNotPassed" );
    }

    @Override
    public TicketActionExtension createIfApplicable( @Nonnull OperationChangedTicket actualOperation, @Nonnull ActionVO actualAction, @Nonnull ExtensionArguments extensionArgs,
                                                     @Nonnull MutableReaStepData reaStepData )
    {
        if( actualAction.getId() != ACTION_DEADLINE_REMINDER )
        {
            return null;
        }
        return ( action, ticket, reaStep, operations ) -> {
            int ticketId = ticket.getTicketId();
            ticket.getAfterWriteOperations().add( () -> {
                operations.updateDeadlineExFlagInDatabase( ticketId, true );
                operations.indexTicketTagDeadlineFailed( ticketId );
            } );
        };
    }
}
