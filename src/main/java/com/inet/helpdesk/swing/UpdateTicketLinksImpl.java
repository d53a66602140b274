package com.inet.helpdesk.swing;

import java.io.IOException;
import java.util.LinkedHashSet;
import java.util.Set;

import com.inet.helpdesk.core.servlets.rpc.ProxyPacketHandler;
import com.inet.helpdesk.core.ticketmanager.ExtensionArguments;
import com.inet.helpdesk.core.ticketmanager.TicketManager;
import com.inet.helpdesk.core.ticketmanager.fields.action.ActionManager;
import com.inet.helpdesk.core.ticketmanager.fields.action.ActionVO;
import com.inet.helpdesk.core.ticketmanager.model.MutableReaStepData;
import com.inet.helpdesk.core.ticketmanager.model.MutableTicketData;
import com.inet.helpdesk.core.ticketmanager.model.ReaStepTextVO;
import com.inet.helpdesk.core.ticketmanager.model.Tickets;
import com.inet.helpdesk.shared.communication.UpdateTicketLinks;

/**
 * Answers the desktop client's calls of {@link UpdateTicketLinks}: the links are changed by the action that changes the
 * data of a ticket ({@value #ACTION_UPDATE_TICKET_DATA}), with the checks of the ticket manager.
 */
public class UpdateTicketLinksImpl extends ProxyPacketHandler implements UpdateTicketLinks
{
    /** The action that changes the data of a ticket. */
    public static final int ACTION_UPDATE_TICKET_DATA = -21;

    @Override
    public Class<?> getRemoteInterface()
    {
        return UpdateTicketLinks.class;
    }

    @Override
    public void setLinks( int ticketId, int[] linkedTicketIds ) throws IOException
    {
        ActionVO action = ActionManager.getInstance().get( ACTION_UPDATE_TICKET_DATA );
        if( action == null )
        {
            throw new IOException( "There is no action " + ACTION_UPDATE_TICKET_DATA );
        }
        Set<Integer> links = new LinkedHashSet<>();
        for( int id : linkedTicketIds )
        {
            links.add( Integer.valueOf( id ) );
        }
        ExtensionArguments args = ExtensionArguments.create();
        args.put( ExtensionArguments.EXTARG_TICKET_DATA, MutableTicketData.ofSingle( Tickets.FIELD_LINKS, links ) );
        TicketManager.getManipulator().applyAction( ticketId, new MutableReaStepData(), ReaStepTextVO.empty(), action, args );
    }
}
