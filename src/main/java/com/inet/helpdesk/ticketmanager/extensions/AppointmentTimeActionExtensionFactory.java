/*
 * Builds an extension only for the remove-appointment action and returns null for every other
 * action. The returned lambda runs later on the ticket being changed. It writes null for both the
 * resubmission date and the agreed appointment into the ticket's new attributes, so both keys are
 * present with an empty value.
 */
package com.inet.helpdesk.ticketmanager.extensions;

import com.inet.helpdesk.core.ticketmanager.ExtensionArguments;
import com.inet.helpdesk.core.ticketmanager.extension.TicketActionExtension;
import com.inet.helpdesk.core.ticketmanager.extension.TicketActionExtensionFactory;
import com.inet.helpdesk.core.ticketmanager.fields.action.ActionVO;
import com.inet.helpdesk.core.ticketmanager.model.MutableReaStepData;
import com.inet.helpdesk.core.ticketmanager.model.Tickets;
import com.inet.helpdesk.core.ticketmanager.model.operation.OperationChangedTicket;

import javax.annotation.Nonnull;

/**
 * Removing the appointment (-25) clears the follow-up date and the agreed appointment of the ticket.
 */
public class AppointmentTimeActionExtensionFactory implements TicketActionExtensionFactory
{
    /** The action that removes the appointment. */
    public static final int ACTION_REMOVE_APPOINTMENT = -25;

    @Override
    public TicketActionExtension createIfApplicable( @Nonnull OperationChangedTicket actualOperation, @Nonnull ActionVO actualAction, @Nonnull ExtensionArguments extensionArgs,
                                                     @Nonnull MutableReaStepData reaStepData )
    {
        // The action id is checked before anything else, so no lambda is built for other actions.
        if( actualAction.getId() != ACTION_REMOVE_APPOINTMENT )
        {
            return null;
        }
        // The lambda ignores its action, step and operations arguments and only touches the new
        // attributes of the ticket it runs on.
        return ( action, ticket, reaStep, operations ) -> {
            ticket.getNewTicketAttributes().put( Tickets.ATTRIBUTE_WIEDERVORLAGEDATE, null );
            ticket.getNewTicketAttributes().put( Tickets.ATTRIBUTE_TERMINVEREINBARUNG, null );
        };
    }
}
