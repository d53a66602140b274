package com.inet.helpdesk.ticketmanager.extensions;

import com.inet.helpdesk.core.ticketmanager.ExtensionArguments;
import com.inet.helpdesk.core.ticketmanager.extension.TicketActionExtension;
import com.inet.helpdesk.core.ticketmanager.extension.TicketActionExtensionFactory;
import com.inet.helpdesk.core.ticketmanager.fields.action.ActionManager;
import com.inet.helpdesk.core.ticketmanager.fields.action.ActionVO;
import com.inet.helpdesk.core.ticketmanager.model.MutableReaStepData;
import com.inet.helpdesk.core.ticketmanager.model.TicketVO;
import com.inet.helpdesk.core.ticketmanager.model.Tickets;
import com.inet.helpdesk.core.ticketmanager.model.operation.OperationChangedTicket;
import com.inet.helpdesk.shared.model.Status;

import javax.annotation.Nonnull;

/**
 * The comment of an end user (-12) on a closed ticket reopens it, as reactivating (-2) does: the ticket gets the
 * status of the reactivation (the open status of new tickets if there is none) and no closing date.
 */
public class ReopenTicketActionExtensionFactory implements TicketActionExtensionFactory
{
    /** The comment of an end user. */
    public static final int ACTION_ENDUSER_COMMENT = -12;

    @Override
    public TicketActionExtension createIfApplicable( @Nonnull OperationChangedTicket actualOperation, @Nonnull ActionVO actualAction, @Nonnull ExtensionArguments extensionArgs,
                                                     @Nonnull MutableReaStepData reaStepData )
    {
        TicketVO old = actualOperation.getOldTicket().orElse( null );
        if( actualAction.getId() != ACTION_ENDUSER_COMMENT || old == null || !Status.isClosedStatus( old.getStatusID() ) )
        {
            return null;
        }
        return ( action, ticket, reaStep, operations ) -> {
            ActionVO reactivate = ActionManager.getInstance().get( ReactivateTicketActionExtensionFactory.ACTION_REACTIVATE );
            int status = reactivate != null && reactivate.getStatusID() >= 0 && Status.isOpenStatus( reactivate.getStatusID() ) ? reactivate.getStatusID() : Status.OPEN_MIN;
            ticket.getNewTicketAttributes().put( Tickets.ATTRIBUTE_STATUS_ID, Integer.valueOf( status ) );
            ticket.getNewTicketAttributes().put( Tickets.ATTRIBUTE_CLOSE_DATE, null );
        };
    }
}
