/*
 * Turns the client's bundle and unbundle calls into ticket actions applied to the master ticket.
 * Each call packs the slave ids into ExtensionArguments under the key its action extension reads,
 * then apply looks up the action by id and has the ticket manager's manipulator run it. The int
 * returned is what applyAction returns.
 */
package com.inet.helpdesk.servlets.rpc.handler;

import com.inet.helpdesk.core.servlets.rpc.ProxyPacketHandler;
import com.inet.helpdesk.core.ticketmanager.ExtensionArguments;
import com.inet.helpdesk.core.ticketmanager.TicketManager;
import com.inet.helpdesk.core.ticketmanager.fields.action.ActionManager;
import com.inet.helpdesk.core.ticketmanager.fields.action.ActionVO;
import com.inet.helpdesk.core.ticketmanager.model.MutableReaStepData;
import com.inet.helpdesk.core.ticketmanager.model.ReaStepTextVO;
import com.inet.helpdesk.core.ticketmanager.model.Tickets;
import com.inet.helpdesk.core.ticketmanager.model.argcontainers.TicketIDs;
import com.inet.helpdesk.shared.communication.BundleTickets;
import com.inet.helpdesk.ticketmanager.extensions.BundleTicketActionExtensionFactory;
import com.inet.helpdesk.ticketmanager.extensions.UnbundleTicketActionExtensionFactory;

import java.util.List;

import javax.annotation.Nullable;

/**
 * The calls of the desktop client that bundle tickets and take them out of bundles, as the current user through the
 * ticket manager (the actions -1 and -13 with their checks).
 */
public class BundleTicketsHandler extends ProxyPacketHandler implements BundleTickets
{
    @Override
    public Class<?> getRemoteInterface()
    {
        return BundleTickets.class;
    }

    @Override
    public int bundleTickets( int masterId, List<Integer> slaveIds )
    {
        ExtensionArguments args = ExtensionArguments.create();
        // The ids are always put, even an empty list.
        args.put( ExtensionArguments.EXTARG_BUNDLE_TICKETS, new TicketIDs( slaveIds ) );
        return apply( masterId, BundleTicketActionExtensionFactory.ACTION_BUNDLE, args );
    }

    @Override
    public int unbundleTickets( int masterId, @Nullable List<Integer> slaveIds )
    {
        ExtensionArguments args = ExtensionArguments.create();
        // A null or empty list puts no argument at all, so the unbundle action gets no ticket list
        // rather than an empty one.
        if( slaveIds != null && !slaveIds.isEmpty() )
        {
            args.put( UnbundleTicketActionExtensionFactory.EXTARG_UNBUNDLE_TICKETS, new TicketIDs( slaveIds ) );
        }
        return apply( masterId, UnbundleTicketActionExtensionFactory.ACTION_UNBUNDLE, args );
    }

    private static int apply( int ticketId, int actionId, ExtensionArguments args )
    {
        ActionVO action = ActionManager.getInstance().get( actionId );
        // A missing action fails before any ticket is touched, with the localized message.
        if( action == null )
        {
            throw new IllegalStateException( Tickets.MSG.getMsg( "error.actionNotSpecified" ) );
        }
        // Fresh, unfilled step data and empty text are passed, so only the extension arguments
        // carry the call's content.
        return TicketManager.getManipulator().applyAction( ticketId, new MutableReaStepData(), ReaStepTextVO.empty(), action, args );
    }
}
