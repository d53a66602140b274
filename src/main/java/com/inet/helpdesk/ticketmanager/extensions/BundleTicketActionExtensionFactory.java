/*
 * Checks a bundle request when the extension is created and only then returns an extension that
 * writes the master's id as bundle id. Invalid input throws instead of returning null, so a bad
 * bundle stops the action rather than being skipped. The slave ids are read from the extension
 * arguments once, and the lambda captures that list together with the master id.
 */
package com.inet.helpdesk.ticketmanager.extensions;

import com.inet.helpdesk.core.ticketmanager.ExtensionArguments;
import com.inet.helpdesk.core.ticketmanager.TicketManager;
import com.inet.helpdesk.core.ticketmanager.extension.TicketActionExtension;
import com.inet.helpdesk.core.ticketmanager.extension.TicketActionExtensionFactory;
import com.inet.helpdesk.core.ticketmanager.fields.action.ActionVO;
import com.inet.helpdesk.core.ticketmanager.model.ActionCheckError;
import com.inet.helpdesk.core.ticketmanager.model.MutableReaStepData;
import com.inet.helpdesk.core.ticketmanager.model.Tickets;
import com.inet.helpdesk.core.ticketmanager.model.argcontainers.TicketIDs;
import com.inet.helpdesk.core.ticketmanager.model.operation.OperationChangedTicket;
import com.inet.helpdesk.ticketmanager.TicketManipulatorInternal;

import java.util.List;

import javax.annotation.Nonnull;

/**
 * Bundling (-1) makes the ticket of the action the master of the tickets given with
 * {@link ExtensionArguments#EXTARG_BUNDLE_TICKETS}: they become its slaves. The tickets must pass the check of
 * bundling ({@link com.inet.helpdesk.core.ticketmanager.TicketActionChecker#checkAktionBuendeln(int, List)}).
 */
public class BundleTicketActionExtensionFactory implements TicketActionExtensionFactory
{
    /** The action that bundles tickets. */
    public static final int ACTION_BUNDLE = -1;

    @Override
    public TicketActionExtension createIfApplicable( @Nonnull OperationChangedTicket actualOperation, @Nonnull ActionVO actualAction, @Nonnull ExtensionArguments extensionArgs,
                                                     @Nonnull MutableReaStepData reaStepData )
    {
        if( actualAction.getId() != ACTION_BUNDLE )
        {
            return null;
        }
        TicketIDs slaves = extensionArgs.get( ExtensionArguments.EXTARG_BUNDLE_TICKETS );
        // A missing argument is treated as an empty list, so it ends in the same exception as an
        // empty one.
        List<Integer> slaveIDs = slaves == null ? List.of() : slaves.getTicketIDs();
        if( slaveIDs.isEmpty() )
        {
            throw new IllegalArgumentException( "No tickets to bundle given" );
        }
        // The ticket of the operation is the master, and its own id becomes the bundle id. For
        // example, bundling tickets 7 and 9 into ticket 5 puts 5 on tickets 5, 7 and 9.
        int masterID = actualOperation.getTicketId();
        ActionCheckError error = TicketManager.getTicketActionChecker().checkAktionBuendeln( masterID, slaveIDs );
        if( error != null )
        {
            // The checker's error is turned into an exception by TicketManipulatorInternal and
            // thrown instead of being returned.
            throw TicketManipulatorInternal.toException( error );
        }
        return ( action, ticket, reaStep, operations ) -> {
            Integer bundleID = Integer.valueOf( masterID );
            ticket.getNewTicketAttributes().put( Tickets.ATTRIBUTE_BUNDLE_ID, bundleID );
            for( Integer slaveID : slaveIDs )
            {
                // Each slave's change goes into the changed ticket that the parent model returns
                // for that id, not into the master's attributes.
                ticket.getParentModel().getChangedTicket( slaveID.intValue() ).getNewTicketAttributes().put( Tickets.ATTRIBUTE_BUNDLE_ID, bundleID );
            }
        };
    }
}
