package com.inet.helpdesk.data;

import com.inet.helpdesk.core.servlets.rpc.ProxyPacketHandler;
import com.inet.helpdesk.core.ticketmanager.ExtensionArguments;
import com.inet.helpdesk.core.ticketmanager.TicketManagerFactory;
import com.inet.helpdesk.core.ticketmanager.fields.action.ActionManager;
import com.inet.helpdesk.core.ticketmanager.fields.action.ActionVO;
import com.inet.helpdesk.core.ticketmanager.model.MutableReaStepData;
import com.inet.helpdesk.core.ticketmanager.model.ReaStepTextVO;
import com.inet.helpdesk.core.ticketmanager.model.Tickets;
import com.inet.helpdesk.shared.communication.Processing;
import com.inet.jj.srv.JJServer;
import com.inet.plugin.ServerPluginManager;

/**
 * The calls of the desktop client that write steps: an action is applied through the ticket manager the plug-in
 * manager holds, with its checks, as the current user.
 */
public class ProcessingImp extends ProxyPacketHandler implements Processing
{
    private final ServerPluginManager spm;

    /**
     * @param jjServer the database gateway of the server; the steps are written through the ticket manager, not
     *            through it
     * @param spm the plug-in manager that holds the ticket manager
     */
    public ProcessingImp( JJServer jjServer, ServerPluginManager spm )
    {
        this.spm = spm;
    }

    @Override
    public Class<?> getRemoteInterface()
    {
        return Processing.class;
    }

    @Override
    public int applyAction( int ticketId, int actionId, String text, boolean html )
    {
        ActionVO action = ActionManager.getInstance().get( actionId );
        if( action == null )
        {
            throw new IllegalArgumentException( Tickets.MSG.getMsg( "error.actionNotSpecified" ) );
        }
        return spm.getSingleInstance( TicketManagerFactory.class ).getManipulator()
                  .applyAction( ticketId, new MutableReaStepData(), ReaStepTextVO.of( text == null ? "" : text, html ), action, ExtensionArguments.create() );
    }
}
