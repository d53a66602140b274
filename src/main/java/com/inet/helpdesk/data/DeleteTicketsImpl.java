package com.inet.helpdesk.data;

import com.inet.error.PersistenceException;
import com.inet.helpdesk.core.data.ConnectionFactory;
import com.inet.helpdesk.core.servlets.rpc.ProxyPacketHandler;
import com.inet.helpdesk.core.ticketmanager.TicketManager;
import com.inet.helpdesk.core.ticketmanager.TicketManipulatorBackdoor;
import com.inet.helpdesk.core.ticketmanager.model.TicketVO;
import com.inet.helpdesk.shared.communication.DeleteTickets;
import com.inet.helpdesk.shared.model.Status;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import srv.controller.MetaController;

/**
 * The calls of the desktop client that delete tickets for good. The rows of a ticket (its steps and their values, its
 * values, its links) are deleted in one transaction through the ticket manager's backdoor, so that the listeners hear
 * of the deleted ticket (the search index, the views, the ITIL links, the occupancy, the open-order list of the
 * {@link MetaController}). A ticket that a desktop client of the controller holds open is not deleted.
 */
public class DeleteTicketsImpl extends ProxyPacketHandler implements DeleteTickets
{
    private static final String[]   DELETES = { "DELETE FROM tblReaStepFields WHERE ReaID IN ( SELECT ReaID FROM tblRealisierung WHERE OrgBunID = ? )",
                                                "DELETE FROM tblRealisierung WHERE OrgBunID = ?", "DELETE FROM tblTicketFields WHERE AufID = ?",
                                                "DELETE FROM tblFreeLinks WHERE FromAufID = ? OR ToAufID = ?", "DELETE FROM tblAuftraege WHERE AufID = ?",
                                                "DELETE FROM tblBuendel WHERE BunID = ?" };

    private final MetaController    clients;

    private final ConnectionFactory connectionFactory;

    /**
     * @param clients the desktop clients of the server and the tickets they hold
     * @param connectionFactory the factory of the database connections
     */
    public DeleteTicketsImpl( MetaController clients, ConnectionFactory connectionFactory )
    {
        this.clients = clients;
        this.connectionFactory = connectionFactory;
    }

    @Override
    public Class<?> getRemoteInterface()
    {
        return DeleteTickets.class;
    }

    @Override
    public List<Integer> deleteTickets( List<Integer> ticketIds )
    {
        List<Integer> deleted = new ArrayList<>();
        for( Integer ticketId : ticketIds )
        {
            int id = ticketId.intValue();
            TicketVO ticket = TicketManager.getReaderForSystem().getTicket( id );
            if( ticket == null || !Status.isDeletedStatus( ticket.getStatusID() ) || ticket.isMasterInBundle()
                || !TicketManager.getTicketPermissionChecker().checkCurrentUserCanWriteTicket( id ) || clients.getTicketAccessController().isOrderOpened( id ) != -1 )
            {
                continue;
            }
            try
            {
                TicketManipulatorBackdoor.getBackdoor().updateTicketAndUpdateSearchIndexAfterwardsAndSendEvent( id, () -> {
                    delete( id );
                    return null;
                } );
            }
            catch( SQLException e )
            {
                throw new PersistenceException( e );
            }
            deleted.add( ticketId );
        }
        return deleted;
    }

    private void delete( int ticketId ) throws SQLException
    {
        try( Connection con = connectionFactory.getConnection() )
        {
            con.setAutoCommit( false );
            try
            {
                for( String sql : DELETES )
                {
                    try( PreparedStatement st = con.prepareStatement( sql ) )
                    {
                        int parameters = (int)sql.chars().filter( c -> c == '?' ).count();
                        for( int i = 1; i <= parameters; i++ )
                        {
                            st.setInt( i, ticketId );
                        }
                        st.executeUpdate();
                    }
                }
                con.commit();
            }
            catch( SQLException | RuntimeException e )
            {
                con.rollback();
                throw e;
            }
            finally
            {
                con.setAutoCommit( true );
            }
        }
    }
}
