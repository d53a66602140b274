package srv.controller;

import com.inet.config.ConfigValue;
import com.inet.helpdesk.config.HDConfigKeys;
import com.inet.helpdesk.core.data.SwingClientActiveUsersInfo;
import com.inet.helpdesk.core.ticketmanager.model.events.domain.ChangedTicketVO;
import com.inet.helpdesk.core.ticketmanager.model.events.domain.TicketEventListener;
import com.inet.id.GUID;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import javax.annotation.Nullable;

import srv.ServerUtilities;

/**
 * Keeps the connected desktop clients of the server and what they read: their sessions, which tickets they hold
 * ({@link TicketAccessController}), the versions of the open-order list and of the other data they cache (users, mail
 * accounts and the like). The scheduled cycle lets it publish the changes.
 */
public class MetaController implements TicketEventListener, SwingClientActiveUsersInfo
{
    private static final ConfigValue<Double>  YELLOW_THRESHOLD = new ConfigValue<>( HDConfigKeys.TICKET_WARNING_YELLOW_DEADLINE_THRESHOLD );

    private static final ConfigValue<Double>  RED_THRESHOLD    = new ConfigValue<>( HDConfigKeys.TICKET_WARNING_RED_DEADLINE_THRESHOLD );

    private final TicketAccessController      ticketAccessController = new TicketAccessController();

    private final Map<Integer, UserSession>   sessions         = new ConcurrentHashMap<>();

    /** The kinds of data changed since their last publication, as bits. */
    private final AtomicInteger               pendingChanges   = new AtomicInteger();

    /** Per kind of data the version the clients compare with the one they read. */
    private final Map<Integer, AtomicInteger> changeVersions   = new ConcurrentHashMap<>();

    /**
     * @return who holds which tickets
     */
    public TicketAccessController getTicketAccessController()
    {
        return ticketAccessController;
    }

    /**
     * Adds the session of a desktop client that has connected.
     *
     * @param session the session
     */
    public void addUserSession( UserSession session )
    {
        sessions.put( Integer.valueOf( session.getSessionID() ), session );
    }

    /**
     * @param sessionID the id of a session
     * @return the session of a connected desktop client, null if there is none with the id or it is closed
     */
    @Nullable
    public UserSession getUserSession( int sessionID )
    {
        UserSession session = sessions.get( Integer.valueOf( sessionID ) );
        return session == null || session.isClosed() ? null : session;
    }

    /**
     * @return the sessions of the connected desktop clients that are not closed
     */
    public List<UserSession> getCurrentConnectedSessions()
    {
        List<UserSession> open = new ArrayList<>();
        for( UserSession session : sessions.values() )
        {
            if( !session.isClosed() )
            {
                open.add( session );
            }
        }
        return open;
    }

    /**
     * @return the accounts of the users of the connected desktop clients
     */
    @Override
    public Set<GUID> getActiveSwingClientUsers()
    {
        Set<GUID> users = new HashSet<>();
        for( UserSession session : getCurrentConnectedSessions() )
        {
            users.add( session.getOwner().getID() );
        }
        return users;
    }

    /**
     * Notes that data the clients cache has changed, so that they read it again.
     *
     * @param kind the kind of data as a bit: 2 the users, 4 the mail accounts, 8 the other master data (locations,
     *            groups)
     * @param immediately true to publish the change now, false to publish it with the next check of the scheduled
     *            cycle
     */
    public void setChanged( int kind, boolean immediately )
    {
        pendingChanges.updateAndGet( bits -> bits | kind );
        if( immediately )
        {
            publishChanges();
        }
    }

    /**
     * @param kind the kind of data as a bit, see {@link #setChanged(int, boolean)}
     * @return the version of the data of the kind; it grows with each published change
     */
    public int getChangeVersion( int kind )
    {
        AtomicInteger version = changeVersions.get( Integer.valueOf( kind ) );
        return version == null ? 0 : version.get();
    }

    private void publishChanges()
    {
        int bits = pendingChanges.getAndSet( 0 );
        for( int kind = 1; kind != 0 && kind <= bits; kind <<= 1 )
        {
            if( ( bits & kind ) != 0 )
            {
                changeVersions.computeIfAbsent( Integer.valueOf( kind ), k -> new AtomicInteger() ).incrementAndGet();
            }
        }
    }

    /**
     * The check of the scheduled cycle: publishes the changes noted since the last check (of the data the clients
     * cache and of the open-order list). The thorough check, every tenth cycle, also lets the closed sessions go: the
     * tickets they held are released.
     *
     * @param thorough whether the closed sessions are let go as well
     * @param con the connection to the database of the cycle
     */
    public void checkOpenOrders( boolean thorough, Connection con )
    {
        if( thorough )
        {
            for( UserSession session : new ArrayList<>( sessions.values() ) )
            {
                if( session.isClosed() )
                {
                    sessions.remove( Integer.valueOf( session.getSessionID() ) );
                    ticketAccessController.handleOpenedOrders( session, new int[0], new Properties() );
                }
            }
        }
        publishChanges();
        ServerUtilities.getOpenOrderController().realizeAllChanges();
    }

    /**
     * Notes the changed tickets in the open-order list and publishes them.
     */
    @Override
    public void ticketsChanged( List<ChangedTicketVO> changedTickets )
    {
        OpenOrderController orders = ServerUtilities.getOpenOrderController();
        for( ChangedTicketVO change : changedTickets )
        {
            orders.changeBuendelVersion( change.getTicketID() );
        }
        orders.realizeAllChanges();
    }

    /**
     * @return the thresholds of the escalation warnings the clients show, as "yellow;red": the shares of the time to
     *         the deadline after which a ticket is shown yellow and red
     */
    public static String getEscalationStates()
    {
        return YELLOW_THRESHOLD.get() + ";" + RED_THRESHOLD.get();
    }
}
