package com.inet.helpdesk.server.tickets;

import com.inet.helpdesk.core.HDLogger;
import com.inet.helpdesk.core.data.ConnectionFactory;
import com.inet.helpdesk.core.ticketmanager.TicketManager;
import com.inet.helpdesk.core.ticketmanager.TicketManipulatorBackdoor;
import com.inet.helpdesk.core.ticketmanager.model.TicketPermissionContext;
import com.inet.helpdesk.core.ticketmanager.model.TicketVO;
import com.inet.id.GUID;
import com.inet.plugin.ServerPluginManager;
import com.inet.usersandgroups.api.user.UserAccountScope;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.List;

/**
 * A dispatched ticket that is still unread (status 100 or 101) becomes read (103) when a supporter of it opens it.
 */
public class SetTicketReadAfterAccess
{
    /** The statuses of a dispatched ticket that nobody of its resource has read yet. */
    private static final int UNREAD_MIN = 100, UNREAD_MAX = 101;

    /** The status of a dispatched ticket that is read. */
    private static final int READ       = 103;

    private SetTicketReadAfterAccess()
    {
    }

    /**
     * @param ticketId the ticket (bundle) that was opened
     * @param readers the users who have it open for reading
     */
    public static void setTicketReadIfReadAccessedBySupporter( int ticketId, List<GUID> readers )
    {
        TicketVO ticket = TicketManager.getReaderForSystem().getTicket( ticketId );
        if( ticket == null || ticket.isInquiry() || ticket.getStatusID() < UNREAD_MIN || ticket.getStatusID() > UNREAD_MAX )
        {
            return;
        }
        boolean readBySupporter = false;
        for( GUID reader : readers )
        {
            try( UserAccountScope scope = UserAccountScope.create( reader ) )
            {
                TicketPermissionContext context = TicketManager.getTicketPermissionChecker().getTicketPermissionInfo( ticket );
                readBySupporter |= context.hasResourceAccessToTicket();
            }
        }
        if( !readBySupporter )
        {
            return;
        }
        try
        {
            TicketManipulatorBackdoor.getBackdoor().updateTicketAndUpdateSearchIndexAfterwardsAndSendEvent( ticketId, () -> {
                try( Connection con = ServerPluginManager.getInstance().getSingleInstance( ConnectionFactory.class ).getConnection();
                                PreparedStatement st = con.prepareStatement( "UPDATE tblBuendel SET Status = ? WHERE BunID = ? AND Status BETWEEN ? AND ?" ) )
                {
                    st.setInt( 1, READ );
                    st.setInt( 2, ticketId );
                    st.setInt( 3, UNREAD_MIN );
                    st.setInt( 4, UNREAD_MAX );
                    return Integer.valueOf( st.executeUpdate() );
                }
            } );
        }
        catch( SQLException e )
        {
            HDLogger.error( e );
        }
    }
}
