package srv.controller.ticket.timeline;

import com.inet.error.PersistenceException;
import com.inet.helpdesk.core.HDLogger;
import com.inet.helpdesk.core.data.ConnectionFactory;
import com.inet.helpdesk.core.ticketmanager.TicketManager;
import com.inet.helpdesk.core.ticketmanager.fields.action.ActionManager;
import com.inet.helpdesk.core.ticketmanager.fields.action.ActionVO;
import com.inet.helpdesk.core.ticketmanager.model.MutableReaStepData;
import com.inet.helpdesk.core.ticketmanager.model.ReaStepTextVO;
import com.inet.helpdesk.core.ticketmanager.model.TicketVO;
import com.inet.helpdesk.core.ticketmanager.model.Tickets;
import com.inet.helpdesk.core.ticketmanager.model.events.domain.ChangedTicketVO;
import com.inet.helpdesk.core.ticketmanager.model.events.domain.TicketEventListener;
import com.inet.helpdesk.core.ticketmanager.timeline.TimelineDataHandler;
import com.inet.helpdesk.shared.model.Status;
import com.inet.helpdesk.shared.model.ticket.TicketTimelineInformations;
import com.inet.helpdesk.ticketmanager.extensions.DeadlineMahnenTicketActionExtensionFactory;
import com.inet.helpdesk.ticketmanager.extensions.EscalateOrAuthorizeTicketActionExtensionFactory;
import com.inet.plugin.ServerPluginManager;
import com.inet.usersandgroups.api.user.UserAccountScope;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

/**
 * Keeps the timeline of the open, dispatched tickets and runs its actions when they are due:
 * <ul>
 * <li>the escalation time of a ticket that has not escalated yet: when it has passed, the ticket is escalated (-16);</li>
 * <li>the deadline: when it has passed, the server reminds of it (-5) once, until the deadline is moved;</li>
 * <li>the non-working periods: a ticket put aside until its resubmission date is not worked on, neither reminded nor
 * escalated, until that date has passed.</li>
 * </ul>
 * It reads the timeline from the database when a connection is created ({@link #init()}) and follows the changes of
 * the tickets as a {@link TicketEventListener}; the timer of the server runs the checks.
 */
public class TimelineDataHandlerImpl implements TimelineDataHandler, TicketEventListener {
    private static final String OPEN_DISPATCHED = " FROM tblAuftraege a JOIN tblBuendel b ON b.BunID = a.AufID "
        + "WHERE b.Status >= " + Status.OPEN_MIN + " AND b.Status < " + Status.CLOSED_MIN + " AND a.AutorisierenReaID IS NOT NULL";

    private final Map<Integer, TicketTimelineInformations> escalations = new ConcurrentHashMap<>();

    private final Map<Integer, Long> nonWorkingPeriods = new ConcurrentHashMap<>();

    /**
     * Reads the escalation times and the non-working periods of the open tickets from the database.
     */
    public void init() {
        escalations.clear();
        nonWorkingPeriods.clear();
        long now = System.currentTimeMillis();
        try (Connection con = ServerPluginManager.getInstance().getSingleInstance(ConnectionFactory.class).getConnection();
                PreparedStatement st = con.prepareStatement("SELECT a.AufID, a.EskalationZeit, b.AutoEskaliert, a.Wiedervorlage" + OPEN_DISPATCHED);
                ResultSet rs = st.executeQuery()) {
            while (rs.next()) {
                int ticketId = rs.getInt(1);
                Timestamp escalation = rs.getTimestamp(2);
                if (escalation != null && rs.getInt(3) == 0) {
                    escalations.put(Integer.valueOf(ticketId), new TicketTimelineInformations(ticketId, escalation.getTime()));
                }
                Timestamp resubmission = rs.getTimestamp(4);
                if (resubmission != null && resubmission.getTime() > now) {
                    nonWorkingPeriods.put(Integer.valueOf(ticketId), Long.valueOf(resubmission.getTime()));
                }
            }
        } catch (SQLException e) {
            throw new PersistenceException(e);
        }
    }

    /**
     * Follows the changes of the tickets: their escalation times and non-working periods; a deadline that is moved
     * may be reminded again.
     */
    @Override
    public void ticketsChanged(List<ChangedTicketVO> changedTickets) {
        List<Integer> movedDeadlines = new ArrayList<>();
        long now = System.currentTimeMillis();
        for (ChangedTicketVO change : changedTickets) {
            Integer ticketId = Integer.valueOf(change.getTicketID());
            TicketVO after = change.getTicketAfter();
            if (after == null || !Status.isOpenStatus(after.getStatusID()) || after.isInquiry()) {
                escalations.remove(ticketId);
                nonWorkingPeriods.remove(ticketId);
                continue;
            }
            Long escalation = after.getAttribute(Tickets.ATTRIBUTE_ESCALATION_TIME);
            if (escalation != null && !after.isAutoEscalated()) {
                escalations.put(ticketId, new TicketTimelineInformations(ticketId.intValue(), escalation.longValue()));
            } else {
                escalations.remove(ticketId);
            }
            Long resubmission = after.getAttribute(Tickets.ATTRIBUTE_WIEDERVORLAGEDATE);
            if (resubmission != null && resubmission.longValue() > now) {
                nonWorkingPeriods.put(ticketId, resubmission);
            } else {
                nonWorkingPeriods.remove(ticketId);
            }
            TicketVO before = change.getTicketBefore();
            if (before != null && !Objects.equals(before.getDeadline(), after.getDeadline())) {
                movedDeadlines.add(ticketId);
            }
        }
        if (!movedDeadlines.isEmpty()) {
            resetDeadlineReminders(movedDeadlines);
        }
    }

    /**
     * Marks the deadlines of tickets as not reminded.
     */
    private static void resetDeadlineReminders(List<Integer> ticketIds) {
        try (Connection con = ServerPluginManager.getInstance().getSingleInstance(ConnectionFactory.class).getConnection();
                PreparedStatement st = con.prepareStatement("UPDATE tblBuendel SET DeadLine = 0 WHERE BunID = ?")) {
            for (Integer ticketId : ticketIds) {
                st.setInt(1, ticketId.intValue());
                st.executeUpdate();
            }
        } catch (SQLException e) {
            throw new PersistenceException(e);
        }
    }

    @Override
    @Nullable
    public TicketTimelineInformations getEscalationData(int ticketId) {
        return escalations.get(Integer.valueOf(ticketId));
    }

    /**
     * Drops the non-working periods whose end has passed, so that their tickets are worked on again.
     */
    @Override
    public void validateNonWorkingPeriods() {
        long now = System.currentTimeMillis();
        nonWorkingPeriods.values().removeIf(end -> end.longValue() <= now);
    }

    /**
     * Reminds of the deadlines that have passed and were not reminded yet.
     */
    @Override
    public void checkDeadlineDataForExecutions(Connection con) {
        List<Integer> due = readDue(con, "SELECT a.AufID" + OPEN_DISPATCHED + " AND a.DeadlineZeit < ? AND b.DeadLine = 0");
        runAction(due, DeadlineMahnenTicketActionExtensionFactory.ACTION_DEADLINE_REMINDER);
    }

    /**
     * Escalates the tickets whose escalation time has passed.
     */
    @Override
    public void checkEscalationDataForExecutions(Connection con) {
        List<Integer> due = readDue(con, "SELECT a.AufID" + OPEN_DISPATCHED + " AND a.EskalationZeit < ? AND b.AutoEskaliert = 0");
        runAction(due, EscalateOrAuthorizeTicketActionExtensionFactory.ACTION_ESCALATE);
    }

    /**
     * @param con the connection
     * @param sql the query of the due tickets, with the current time as its parameter
     * @return the due tickets that are not in a non-working period
     */
    private List<Integer> readDue(Connection con, String sql) {
        List<Integer> due = new ArrayList<>();
        try (PreparedStatement st = con.prepareStatement(sql)) {
            st.setTimestamp(1, new Timestamp(System.currentTimeMillis()));
            try (ResultSet rs = st.executeQuery()) {
                while (rs.next()) {
                    Integer ticketId = Integer.valueOf(rs.getInt(1));
                    if (!nonWorkingPeriods.containsKey(ticketId)) {
                        due.add(ticketId);
                    }
                }
            }
        } catch (SQLException e) {
            throw new PersistenceException(e);
        }
        return due;
    }

    /**
     * Applies an action as the server to each ticket; a ticket that refuses it does not stop the others.
     */
    private static void runAction(List<Integer> ticketIds, int actionId) {
        ActionVO action = ActionManager.getInstance().get(actionId);
        if (action == null || ticketIds.isEmpty()) {
            return;
        }
        try (UserAccountScope scope = UserAccountScope.createPrivileged()) {
            for (Integer ticketId : ticketIds) {
                try {
                    TicketManager.getManipulator().applyAction(ticketId.intValue(), new MutableReaStepData(), ReaStepTextVO.empty(), action, null);
                } catch (RuntimeException e) {
                    HDLogger.error(e);
                }
            }
        }
    }
}
