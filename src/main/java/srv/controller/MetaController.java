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
import java.util.Set;

import javax.annotation.Nullable;

import srv.ServerUtilities;

/**
 * Keeps what the clients of the server read: which tickets they hold ({@link TicketAccessController}) and the
 * open-order list, whose changes the scheduled cycle publishes. The sessions of desktop clients are not kept: nothing
 * begins one, so there is no connected session and none to look up by its id, and no version of the data they cache
 * (users, mail accounts and the like) is counted for them.
 */
public class MetaController implements TicketEventListener, SwingClientActiveUsersInfo {
    private static final ConfigValue<Double> YELLOW_THRESHOLD = new ConfigValue<>(HDConfigKeys.TICKET_WARNING_YELLOW_DEADLINE_THRESHOLD);

    private static final ConfigValue<Double> RED_THRESHOLD = new ConfigValue<>(HDConfigKeys.TICKET_WARNING_RED_DEADLINE_THRESHOLD);

    private final TicketAccessController ticketAccessController = new TicketAccessController();

    /**
     * @return who holds which tickets
     */
    public TicketAccessController getTicketAccessController() {
        return ticketAccessController;
    }

    /**
     * @param sessionID the id of a session
     * @return null: no session of a desktop client is kept
     */
    @Nullable
    public UserSession getUserSession(int sessionID) {
        return null;
    }

    /**
     * @return no session: those of desktop clients are not kept
     */
    public List<UserSession> getCurrentConnectedSessions() {
        return new ArrayList<>();
    }

    /**
     * @return no account: the sessions of desktop clients, and so their users, are not kept
     */
    @Override
    public Set<GUID> getActiveSwingClientUsers() {
        return new HashSet<>();
    }

    /**
     * Told that data the clients cache has changed; as no client session is kept, there is no version to count for it.
     *
     * @param kind the kind of data as a bit: 2 the users, 4 the mail accounts, 8 the other master data (locations,
     *            groups)
     * @param immediately true to publish the change now, false to publish it with the next check of the scheduled
     *            cycle
     */
    public void setChanged(int kind, boolean immediately) {
        // no client session is kept that would read a version of the data
    }

    /**
     * The check of the scheduled cycle: publishes the changes of the open-order list noted since the last check.
     *
     * @param thorough whether it is the thorough check of every tenth cycle, which does no more, as no session is kept
     *            whose tickets it would release
     * @param con the connection to the database of the cycle
     */
    public void checkOpenOrders(boolean thorough, Connection con) {
        ServerUtilities.getOpenOrderController().realizeAllChanges();
    }

    /**
     * Notes the changed tickets in the open-order list and publishes them.
     */
    @Override
    public void ticketsChanged(List<ChangedTicketVO> changedTickets) {
        OpenOrderController orders = ServerUtilities.getOpenOrderController();
        for (ChangedTicketVO change : changedTickets) {
            orders.changeBuendelVersion(change.getTicketID());
        }
        orders.realizeAllChanges();
    }

    /**
     * @return the thresholds of the escalation warnings the clients show, as "yellow;red": the shares of the time to
     *         the deadline after which a ticket is shown yellow and red
     */
    public static String getEscalationStates() {
        return YELLOW_THRESHOLD.get() + ";" + RED_THRESHOLD.get();
    }
}
