package com.inet.helpdesk.data;

import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import com.inet.helpdesk.core.data.ConnectionFactory;
import com.inet.helpdesk.core.servlets.rpc.ProxyPacketHandler;
import com.inet.helpdesk.core.ticketmanager.TicketManager;
import com.inet.helpdesk.core.ticketmanager.TicketManipulatorBackdoor;
import com.inet.helpdesk.shared.communication.DeleteTickets;
import com.inet.helpdesk.shared.model.Status;

import srv.controller.MetaController;

/**
 * Answers the desktop client's calls of {@link DeleteTickets}: a deleted ticket keeps its data and gets the deleted
 * status ({@link Status#DELETED_MIN}).
 */
public class DeleteTicketsImpl extends ProxyPacketHandler implements DeleteTickets
{
    private final MetaController    conti;

    private final ConnectionFactory connectionFactory;

    /**
     * @param conti knows which session has which ticket open
     * @param connectionFactory gives the connections to the database
     */
    public DeleteTicketsImpl( MetaController conti, ConnectionFactory connectionFactory )
    {
        this.conti = conti;
        this.connectionFactory = connectionFactory;
    }

    @Override
    public Class<?> getRemoteInterface()
    {
        return DeleteTickets.class;
    }

    @Override
    public int[] deleteTickets( int[] ticketIds, Integer sessionId ) throws IOException
    {
        List<Integer> deleted = new ArrayList<>();
        for( int ticketId : ticketIds )
        {
            int openedBy = conti.getTicketAccessController().isOrderOpened( ticketId );
            if( TicketManager.getReaderForSystem().getTicket( ticketId ) == null || ( openedBy != -1 && ( sessionId == null || openedBy != sessionId.intValue() ) )
                || !TicketManager.getTicketPermissionChecker().checkCurrentUserCanWriteTicket( ticketId ) )
            {
                continue;
            }
            try
            {
                TicketManipulatorBackdoor.getBackdoor().updateTicketAndUpdateSearchIndexAfterwardsAndSendEvent( ticketId, () -> {
                    try( Connection con = connectionFactory.getConnection(); PreparedStatement st = con.prepareStatement( "UPDATE tblBuendel SET Status = ? WHERE BunID = ?" ) )
                    {
                        st.setInt( 1, Status.DELETED_MIN );
                        st.setInt( 2, ticketId );
                        return Integer.valueOf( st.executeUpdate() );
                    }
                } );
            }
            catch( SQLException e )
            {
                throw new IOException( e );
            }
            deleted.add( Integer.valueOf( ticketId ) );
        }
        return deleted.stream().mapToInt( Integer::intValue ).toArray();
    }
}
