/*
 * Decides from the old ticket's status and the action's target status whether to stamp a close
 * date. The decision is made when the extension is created, and the timestamp is taken when it
 * runs.
 */
package com.inet.helpdesk.ticketmanager.extensions;

import com.inet.helpdesk.core.ticketmanager.ExtensionArguments;
import com.inet.helpdesk.core.ticketmanager.extension.TicketActionExtension;
import com.inet.helpdesk.core.ticketmanager.extension.TicketActionExtensionFactory;
import com.inet.helpdesk.core.ticketmanager.fields.action.ActionVO;
import com.inet.helpdesk.core.ticketmanager.model.MutableReaStepData;
import com.inet.helpdesk.core.ticketmanager.model.TicketVO;
import com.inet.helpdesk.core.ticketmanager.model.Tickets;
import com.inet.helpdesk.core.ticketmanager.model.operation.OperationChangedTicket;
import com.inet.helpdesk.shared.model.Status;

import javax.annotation.Nonnull;

/**
 * An action that closes or deletes an open ticket (its status leads from an open to a closed or deleted one) sets the
 * date the ticket was closed.
 */
public class CloseTicketActionExtensionFactory implements TicketActionExtensionFactory
{
    @Override
    public TicketActionExtension createIfApplicable( @Nonnull OperationChangedTicket actualOperation, @Nonnull ActionVO actualAction, @Nonnull ExtensionArguments extensionArgs,
                                                     @Nonnull MutableReaStepData reaStepData )
    {
        // A new ticket has no old ticket, so it gets no close date here.
        TicketVO old = actualOperation.getOldTicket().orElse( null );
        // An action with negative status id is rejected before the closed check. An open ticket
        // moving to a closed status gets an extension; a ticket that was already closed gets null,
        // and no new date is set.
        if( old == null || !Status.isOpenStatus( old.getStatusID() ) || actualAction.getStatusID() < 0 || !Status.isClosedOrDeletedStatus( actualAction.getStatusID() ) )
        {
            return null;
        }
        // The time is read when the lambda runs, in milliseconds since the epoch.
        return ( action, ticket, reaStep, operations ) -> ticket.getNewTicketAttributes().put( Tickets.ATTRIBUTE_CLOSE_DATE, Long.valueOf( System.currentTimeMillis() ) );
    }
}
