package com.inet.helpdesk.ticketmanager.extensions;

import com.inet.helpdesk.core.ticketmanager.ExtensionArguments;
import com.inet.helpdesk.core.ticketmanager.extension.TicketActionExtension;
import com.inet.helpdesk.core.ticketmanager.extension.TicketActionExtensionFactory;
import com.inet.helpdesk.core.ticketmanager.fields.action.ActionVO;
import com.inet.helpdesk.core.ticketmanager.model.MutableReaStepData;
import com.inet.helpdesk.core.ticketmanager.model.Tickets;
import com.inet.helpdesk.core.ticketmanager.model.operation.OperationChangedTicket;
import com.inet.helpdesk.shared.model.Status;

import javax.annotation.Nonnull;

/**
 * Reactivating (-2) a closed or deleted ticket opens it again: the status of the action (an open one, if the action
 * keeps the status the open status of new tickets) and no closing date.
 */
public class ReactivateTicketActionExtensionFactory implements TicketActionExtensionFactory
{
    /** The action that reactivates a closed or deleted ticket. */
    public static final int ACTION_REACTIVATE = -2;

    @Override
    public TicketActionExtension createIfApplicable( @Nonnull OperationChangedTicket actualOperation, @Nonnull ActionVO actualAction, @Nonnull ExtensionArguments extensionArgs,
                                                     @Nonnull MutableReaStepData reaStepData )
    {
        if( actualAction.getId() != ACTION_REACTIVATE )
        {
            return null;
        }
        return ( action, ticket, reaStep, operations ) -> {
            if( action.getStatusID() < 0 || Status.isClosedOrDeletedStatus( action.getStatusID() ) )
            {
                ticket.getNewTicketAttributes().put( Tickets.ATTRIBUTE_STATUS_ID, Integer.valueOf( Status.OPEN_MIN ) );
            }
            ticket.getNewTicketAttributes().put( Tickets.ATTRIBUTE_CLOSE_DATE, null );
        };
    }
}
