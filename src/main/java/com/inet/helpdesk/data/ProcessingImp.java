package com.inet.helpdesk.data;

import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;

import com.inet.helpdesk.core.servlets.rpc.ProxyPacketHandler;
import com.inet.helpdesk.core.ticketmanager.TicketManagerFactory;
import com.inet.helpdesk.core.ticketmanager.fields.action.ActionManager;
import com.inet.helpdesk.core.ticketmanager.fields.action.ActionVO;
import com.inet.helpdesk.core.ticketmanager.model.MutableReaStepData;
import com.inet.helpdesk.core.ticketmanager.model.ReaStepTextVO;
import com.inet.helpdesk.core.ticketmanager.model.TicketVO;
import com.inet.helpdesk.shared.communication.Processing;
import com.inet.jj.srv.JJServer;
import com.inet.plugin.ServerPluginManager;

import srv.DatabaseUtilities;
import srv.ServerUtilities;

/**
 * Answers the desktop client's calls of {@link Processing} through the ticket manager of the plug-in manager.
 */
public class ProcessingImp extends ProxyPacketHandler implements Processing
{
    private final JJServer            jjServer;

    private final ServerPluginManager spm;

    /**
     * @param jjServer the database gateway, for the sum of the processing times
     * @param spm the plug-in manager with the ticket manager
     */
    public ProcessingImp( JJServer jjServer, ServerPluginManager spm )
    {
        this.jjServer = jjServer;
        this.spm = spm;
    }

    @Override
    public Class<?> getRemoteInterface()
    {
        return Processing.class;
    }

    @Override
    public int applyAction( int ticketId, int actionId, String text, boolean html ) throws IOException
    {
        ActionVO action = ActionManager.getInstance().get( actionId );
        if( action == null )
        {
            throw new IOException( "There is no action " + actionId );
        }
        TicketManagerFactory tickets = spm.getSingleInstance( TicketManagerFactory.class );
        int stepId = tickets.getManipulator().applyAction( ticketId, new MutableReaStepData(), ReaStepTextVO.of( text == null ? "" : text, html ), action, null );
        TicketVO ticket = tickets.getReaderForSystem().getTicket( ticketId );
        try( Connection con = jjServer.getConnection( DatabaseUtilities.HELPDESK_DB ) )
        {
            ServerUtilities.calculateProcessingTime( con, ticket.getBundleID() );
        }
        catch( SQLException e )
        {
            throw new IOException( e );
        }
        return stepId;
    }
}
