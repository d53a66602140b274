package com.inet.helpdesk.ticketmanager.adapt;

import com.inet.helpdesk.core.ticketmanager.model.TicketVO;
import com.inet.helpdesk.core.ticketmanager.model.events.domain.ChangedTicketVO;
import com.inet.helpdesk.core.ticketmanager.model.events.domain.TicketEventListener;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import srv.ServerUtilities;
import srv.controller.OpenOrderController;

/**
 * Hands the events of the ticket manager on to the older parts of the server as changes of bundles: for the open-order
 * list of the desktop clients a change of a ticket of a bundle is a change of the whole bundle, so the bundle the
 * ticket is in and the one it left are noted as changed and published together (the ticket itself is noted by the
 * {@link srv.controller.MetaController}).
 */
public class TicketEventToTicketChangeListener implements TicketEventListener
{
    @Override
    public void ticketsChanged( List<ChangedTicketVO> changedTickets )
    {
        Set<Integer> bundles = new LinkedHashSet<>();
        for( ChangedTicketVO change : changedTickets )
        {
            addBundle( bundles, change.getTicketBefore() );
            addBundle( bundles, change.getTicketAfter() );
        }
        if( bundles.isEmpty() )
        {
            return;
        }
        OpenOrderController openOrders = ServerUtilities.getOpenOrderController();
        bundles.forEach( openOrders::changeBuendelVersion );
        openOrders.realizeAllChanges();
    }

    /**
     * Adds the bundle of a ticket if it is in one that is not its own.
     */
    private static void addBundle( Set<Integer> bundles, TicketVO ticket )
    {
        if( ticket != null && ticket.getBundleID() != ticket.getID() )
        {
            bundles.add( Integer.valueOf( ticket.getBundleID() ) );
        }
    }
}
