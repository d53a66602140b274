package com.inet.helpdesk.ticketview;

import com.inet.helpdesk.core.ticketmanager.model.TicketVO;
import com.inet.helpdesk.core.ticketmanager.model.Tickets;
import com.inet.helpdesk.core.ticketmanager.model.events.domain.ChangedTicketVO;
import com.inet.helpdesk.core.ticketmanager.model.events.domain.TicketEventListener;
import com.inet.helpdesk.ticketview.subview.MyResourceSubViewGrouping;
import com.inet.helpdesk.ticketview.subview.ResourceSubViewGrouping;

import java.util.List;
import java.util.Objects;

/**
 * Tells the resource groupings when a ticket comes into a resource or leaves one: the resources listed as sub views
 * follow the resources of the tickets, so the clients read the sub views again.
 */
public class TicketViewTicketEventListener implements TicketEventListener
{
    private static final TicketViewTicketEventListener INSTANCE = new TicketViewTicketEventListener();

    private TicketViewTicketEventListener()
    {
        // the one instance is registered by the plug-in
    }

    /**
     * @return the instance
     */
    public static TicketViewTicketEventListener getInstance()
    {
        return INSTANCE;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void ticketsChanged( List<ChangedTicketVO> changedTickets )
    {
        for( ChangedTicketVO change : changedTickets )
        {
            if( !Objects.equals( getResource( change.getTicketBefore() ), getResource( change.getTicketAfter() ) ) )
            {
                ResourceSubViewGrouping.INSTANCE.incMetaDataVersion();
                MyResourceSubViewGrouping.INSTANCE.incMetaDataVersion();
                return;
            }
        }
    }

    private static Object getResource( TicketVO ticket )
    {
        return ticket == null || !ticket.hasFieldKey( Tickets.FIELD_RESOURCE_GUID ) ? null : ticket.getValue( Tickets.FIELD_RESOURCE_GUID );
    }
}
