/*
 * Handles the unbundle action on a master ticket. Before returning an extension,
 * createIfApplicable reads the master's current slaves and checks that every ticket to release is
 * among them. The extension then clears the bundle id of each released slave through the
 * operation's shared model. It clears the master's bundle id as well when the released tickets
 * cover all its slaves.
 */
package com.inet.helpdesk.ticketmanager.extensions;

import com.inet.helpdesk.core.ticketmanager.ExtensionArguments;
import com.inet.helpdesk.core.ticketmanager.TicketManager;
import com.inet.helpdesk.core.ticketmanager.extension.TicketActionExtension;
import com.inet.helpdesk.core.ticketmanager.extension.TicketActionExtensionFactory;
import com.inet.helpdesk.core.ticketmanager.fields.action.ActionVO;
import com.inet.helpdesk.core.ticketmanager.model.MutableReaStepData;
import com.inet.helpdesk.core.ticketmanager.model.TicketVOSingle;
import com.inet.helpdesk.core.ticketmanager.model.Tickets;
import com.inet.helpdesk.core.ticketmanager.model.argcontainers.TicketIDs;
import com.inet.helpdesk.core.ticketmanager.model.operation.OperationChangedTicket;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;

/**
 * Unbundling (-13, on the master of a bundle) takes slaves out of the bundle: those given with
 * {@link #EXTARG_UNBUNDLE_TICKETS}, all of them without it. A master without slaves left is no master any more.
 */
public class UnbundleTicketActionExtensionFactory implements TicketActionExtensionFactory
{
    /** The action that unbundles tickets. */
    public static final int                            ACTION_UNBUNDLE         = -13;

    /** The slaves that unbundling takes out of the bundle; without it all of them. */
    public static final ExtensionArguments.ExtArg<TicketIDs> EXTARG_UNBUNDLE_TICKETS = new ExtensionArguments.ExtArg<>( "unbundletickets", TicketIDs.class );

    @Override
    public TicketActionExtension createIfApplicable( @Nonnull OperationChangedTicket actualOperation, @Nonnull ActionVO actualAction, @Nonnull ExtensionArguments extensionArgs,
                                                     @Nonnull MutableReaStepData reaStepData )
    {
        if( actualAction.getId() != ACTION_UNBUNDLE )
        {
            return null;
        }
        // The ticket the action runs on is taken as the master of the bundle.
        int masterID = actualOperation.getTicketId();
        List<Integer> slaveIDs = new ArrayList<>();
        // The slave ids are collected into a list so the membership checks below can use
        // containsAll.
        TicketManager.getReaderForSystem().getTicketsInBundle( masterID, false ).stream().map( TicketVOSingle::getID ).forEach( slaveIDs::add );
        TicketIDs given = extensionArgs.get( EXTARG_UNBUNDLE_TICKETS );
        // Without the argument, the released list is the slave list itself, so every slave is
        // released.
        List<Integer> unbundled = given == null ? slaveIDs : given.getTicketIDs();
        // Validation runs before any change is made. For example, with slaves [7, 8], releasing
        // [8, 9] fails because 9 is not a slave. An empty released list passes the check and then
        // changes nothing.
        if( !slaveIDs.containsAll( unbundled ) )
        {
            // The exception leaves createIfApplicable, so the action fails and no extension is
            // returned.
            throw new IllegalArgumentException( Tickets.MSG.getMsg( "error.ticketsNotSlavesOf", unbundled, Integer.valueOf( masterID ) ) );
        }
        return ( action, ticket, reaStep, operations ) -> {
            for( Integer slaveID : unbundled )
            {
                // Fetching the slave's change from the parent model adds that slave to the same
                // operation, so its cleared bundle id is part of the operation.
                ticket.getParentModel().getChangedTicket( slaveID.intValue() ).getNewTicketAttributes().put( Tickets.ATTRIBUTE_BUNDLE_ID, null );
            }
            // With slaves [7, 8], releasing [7, 8] also clears the master's bundle id; releasing
            // only [7] leaves the master a master.
            if( unbundled.containsAll( slaveIDs ) )
            {
                ticket.getNewTicketAttributes().put( Tickets.ATTRIBUTE_BUNDLE_ID, null );
            }
        };
    }
}
