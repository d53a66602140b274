package com.inet.helpdesk.ticketmanager.adapt;

import com.inet.helpdesk.core.ticketmanager.model.TicketVO;
import com.inet.helpdesk.core.ticketmanager.model.events.domain.ChangedTicketVO;
import com.inet.helpdesk.core.ticketmanager.model.events.domain.TicketEventListener;

import java.util.List;

import srv.TicketServerUtilities;
import srv.controller.OpenOrderController;

/**
 * Hands the events of the ticket manager on to the older parts of the server as changes of tickets: each changed
 * ticket notes a change of its bundle (and of the bundle it left) in the open-order list of the desktop clients, and
 * the changes of one event are published together as a new version of that list.
 */
public class TicketEventToTicketChangeListener implements TicketEventListener
{
    @Override
    public void ticketsChanged( List<ChangedTicketVO> changedTickets )
    {
        OpenOrderController openOrders = TicketServerUtilities.getOpenOrderController();
        for( ChangedTicketVO change : changedTickets )
        {
            TicketVO before = change.getTicketBefore();
            TicketVO after = change.getTicketAfter();
            if( before != null )
            {
                openOrders.changeBuendelVersion( before.getBundleID() );
            }
            if( after != null )
            {
                openOrders.changeBuendelVersion( after.getBundleID() );
            }
        }
        openOrders.realizeAllChanges();
    }
}
