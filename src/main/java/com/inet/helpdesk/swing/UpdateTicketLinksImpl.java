package com.inet.helpdesk.swing;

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

import java.util.HashSet;
import java.util.Set;

/**
 * The calls of the desktop client that change the links of a ticket: as the current user, through the ticket manager
 * with the action of a change of the links (-35) and its checks. Each linked ticket must exist and differ from the
 * ticket.
 */
public class UpdateTicketLinksImpl extends ProxyPacketHandler implements UpdateTicketLinks
{
    @Override
    public Class<?> getRemoteInterface()
    {
        return UpdateTicketLinks.class;
    }

    @Override
    public int updateTicketLinks( int ticketId, Set<Integer> linkedTicketIds )
    {
        Set<Integer> links = new HashSet<>( linkedTicketIds );
        for( Integer linked : links )
        {
            if( linked == null || linked.intValue() == ticketId || TicketManager.getReaderForSystem().getTicket( linked.intValue() ) == null )
            {
                throw new IllegalArgumentException( Tickets.MSG.getMsg( "error.ticketDoesNotExist", linked ) );
            }
        }
        ActionVO action = ActionManager.getInstance().get( Tickets.FIELD_LINKS.getFieldChangeReaStepActionId() );
        if( action == null )
        {
            throw new IllegalStateException( Tickets.MSG.getMsg( "error.actionNotSpecified" ) );
        }
        ExtensionArguments args = ExtensionArguments.create();
        args.put( ExtensionArguments.EXTARG_TICKET_DATA, MutableTicketData.ofSingle( Tickets.FIELD_LINKS, links ) );
        return TicketManager.getManipulator().applyAction( ticketId, new MutableReaStepData(), ReaStepTextVO.empty(), action, args );
    }
}
