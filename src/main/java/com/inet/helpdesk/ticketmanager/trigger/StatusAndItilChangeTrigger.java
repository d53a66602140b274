package com.inet.helpdesk.ticketmanager.trigger;

import com.inet.helpdesk.core.HDLogger;
import com.inet.helpdesk.core.data.ItilLinkManager;
import com.inet.helpdesk.core.ticketmanager.TicketManager;
import com.inet.helpdesk.core.ticketmanager.fields.action.ActionManager;
import com.inet.helpdesk.core.ticketmanager.fields.action.ActionVO;
import com.inet.helpdesk.core.ticketmanager.fields.itil.ItilManager;
import com.inet.helpdesk.core.ticketmanager.fields.itil.ItilVO;
import com.inet.helpdesk.core.ticketmanager.model.MutableReaStepData;
import com.inet.helpdesk.core.ticketmanager.model.ReaStepTextVO;
import com.inet.helpdesk.core.ticketmanager.model.TicketVO;
import com.inet.helpdesk.core.ticketmanager.model.events.domain.ChangedTicketVO;
import com.inet.helpdesk.core.ticketmanager.model.events.domain.TicketEventListener;
import com.inet.helpdesk.shared.model.Status;
import com.inet.plugin.ServerPluginManager;
import com.inet.usersandgroups.api.user.UserAccountScope;

import java.util.List;

/**
 * The trigger of a change of the status or the ITIL type of a ticket: an ITIL master whose ITIL type closes its
 * sub-orders ({@link ItilVO#isCloseSubOrders()}) closes its open ITIL slaves (with the closing action 2, as the
 * server) when it is closed, or when its ITIL type is changed to such a type while it is closed.
 */
public class StatusAndItilChangeTrigger implements TicketEventListener
{
    /** The action that closes a ticket. */
    static final int ACTION_CLOSE = 2;

    /**
     * Registers the trigger as a listener of the ticket changes.
     *
     * @param spm the plug-in manager
     */
    public static void registerTriggerAsListener( ServerPluginManager spm )
    {
        spm.register( TicketEventListener.class, new StatusAndItilChangeTrigger() );
    }

    @Override
    public void ticketsChanged( List<ChangedTicketVO> changedTickets )
    {
        for( ChangedTicketVO change : changedTickets )
        {
            TicketVO after = change.getTicketAfter();
            if( after == null || !closesSubOrders( after ) )
            {
                continue;
            }
            TicketVO before = change.getTicketBefore();
            if( before != null && closesSubOrders( before ) )
            {
                continue;
            }
            closeSlaves( after.getID() );
        }
    }

    /**
     * @param ticket a ticket
     * @return whether the ticket is closed and its ITIL type closes the sub-orders
     */
    private static boolean closesSubOrders( TicketVO ticket )
    {
        if( !Status.isClosedStatus( ticket.getStatusID() ) )
        {
            return false;
        }
        ItilVO itil = ItilManager.getInstance().get( ticket.getItilID() );
        return itil != null && itil.isCloseSubOrders();
    }

    /**
     * Closes the open ITIL slaves of a master; a slave that refuses it does not stop the others.
     *
     * @param masterId the id of the master
     */
    private static void closeSlaves( int masterId )
    {
        ItilLinkManager links = ServerPluginManager.getInstance().getSingleInstance( ItilLinkManager.class );
        ActionVO close = ActionManager.getInstance().get( ACTION_CLOSE );
        if( close == null )
        {
            return;
        }
        try( UserAccountScope scope = UserAccountScope.createPrivileged() )
        {
            for( Integer slaveId : links.getItilSlavesLinkedTo( masterId ) )
            {
                TicketVO slave = TicketManager.getReaderForSystem().getTicket( slaveId.intValue() );
                if( slave == null || !Status.isOpenStatus( slave.getStatusID() ) )
                {
                    continue;
                }
                try
                {
                    TicketManager.getManipulator().applyAction( slaveId.intValue(), new MutableReaStepData(), ReaStepTextVO.empty(), close, null );
                }
                catch( RuntimeException e )
                {
                    HDLogger.error( e );
                }
            }
        }
    }
}
