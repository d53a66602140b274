package srv.controller;

import com.inet.config.ConfigValue;
import com.inet.error.PersistenceException;
import com.inet.helpdesk.config.HDConfigKeys;
import com.inet.helpdesk.core.data.ConnectionFactory;
import com.inet.helpdesk.shared.model.Field;
import com.inet.helpdesk.usersandgroups.HDFieldLocator;
import com.inet.id.GUID;
import com.inet.plugin.ServerPluginManager;
import com.inet.usersandgroups.api.UserField;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import javax.annotation.Nullable;

import srv.controller.ticket.Auftrag;
import srv.controller.ticket.AuftragWithReferences;
import srv.controller.ticket.AuftragsReferenz;
import srv.controller.ticket.ResourceOrders;
import srv.orderlistcache.OrderListCommandFactory;

/**
 * Keeps the versions of the open-order list of the desktop clients: a change of a bundle is noted with
 * {@link #changeBuendelVersion(int)} and published with {@link #realizeAllChanges()}, which gives the list a new
 * version; a client that has checked an older version reads the list again.
 */
public class OpenOrderController {
    private static final AtomicInteger CURRENT_VERSION = new AtomicInteger();

    private final OrderListCommandFactory orderList;

    private final Set<Integer> changedBundles = ConcurrentHashMap.newKeySet();

    /** The content of the list at its last full check, null before the first. */
    private volatile int[] checkedList;

    /**
     * @param orderList the command that lists the open orders
     */
    public OpenOrderController(OrderListCommandFactory orderList) {
        this.orderList = orderList;
    }

    /**
     * @return the query of the list of the open orders: the tickets whose status is not closed or deleted
     */
    public static String getListOfOpenOrdersQuery() {
        return "SELECT a.AufID, a.BunID, b.Status, a.ResID, a.UsrID, a.DerBetreff FROM tblAuftraege a JOIN tblBuendel b ON b.BunID = a.AufID "
            + "WHERE b.Status < 300 ORDER BY a.AufID";
    }

    /**
     * @return the version of the list the last published change gave
     */
    public static int getCurrentVersion() {
        return CURRENT_VERSION.get();
    }

    /**
     * @return the command that lists the open orders
     */
    public OrderListCommandFactory getOrderList() {
        return orderList;
    }

    /**
     * Starts with the database: changes noted before are dropped, the clients read the list anew.
     */
    public void init() {
        changedBundles.clear();
        CURRENT_VERSION.incrementAndGet();
    }

    /**
     * Notes the change of a bundle; it is published with the next {@link #realizeAllChanges()}.
     *
     * @param bunId the id of the bundle (ticket)
     * @return 1: the change must be published
     */
    public int changeBuendelVersion(int bunId) {
        changedBundles.add(Integer.valueOf(bunId));
        return 1;
    }

    /**
     * Publishes the noted changes: the list gets a new version. Without noted changes nothing happens.
     */
    public void realizeAllChanges() {
        if (changedBundles.isEmpty()) {
            return;
        }
        changedBundles.clear();
        CURRENT_VERSION.incrementAndGet();
    }

    /**
     * Reads the entry of a ticket as the list holds it until its change is published, so also of a ticket closed just
     * now. The master of a bundle comes as {@link AuftragWithReferences} with the references to its slaves.
     *
     * @param aufID the id of the ticket
     * @return the entry, null if the ticket does not exist
     */
    @Nullable
    public Auftrag getAuftrag(int aufID) {
        try (Connection con = getConnectionFactory().getConnection();
                PreparedStatement st = con.prepareStatement("SELECT a.AufID, a.BunID, b.Status, a.ResID, a.UsrID, a.DerBetreff FROM tblAuftraege a "
                        + "JOIN tblBuendel b ON b.BunID = a.AufID WHERE a.AufID = ?");
                PreparedStatement slaves = con.prepareStatement("SELECT AufID FROM tblAuftraege WHERE BunID = ? AND AufID <> BunID ORDER BY AufID")) {
            st.setInt(1, aufID);
            try (ResultSet rs = st.executeQuery()) {
                if (!rs.next()) {
                    return null;
                }
                int bunID = rs.getInt(2);
                ArrayList<AuftragsReferenz> references = new ArrayList<>();
                if (bunID == aufID) {
                    slaves.setInt(1, bunID);
                    try (ResultSet slaveRs = slaves.executeQuery()) {
                        while (slaveRs.next()) {
                            references.add(new AuftragsReferenz(slaveRs.getInt(1)));
                        }
                    }
                }
                if (references.isEmpty()) {
                    return new Auftrag(aufID, bunID, rs.getInt(3), getResource(rs.getInt(4)), rs.getInt(5), rs.getString(6));
                }
                return new AuftragWithReferences(aufID, rs.getInt(3), getResource(rs.getInt(4)), rs.getInt(5), rs.getString(6), references);
            }
        } catch (SQLException e) {
            throw new PersistenceException(e);
        }
    }

    /**
     * @param resID the numeric id of a resource
     * @return the open orders of the resource
     */
    public ResourceOrders getResource(int resID) {
        return new ResourceOrders(resID);
    }

    /**
     * Called when an action on a ticket was done that may send an automatic mail: if the ticket exists, its change
     * is published at once, so that the clients of its resource show it.
     *
     * @param ticketID the ticket
     * @param mailType the type of the automatic mail of the action, 0 for none
     * @param producerID the numeric id of the user who did the action, -1 if unknown
     */
    public void notifyResourceIfNeeded(int ticketID, int mailType, int producerID) {
        Auftrag order = getAuftrag(ticketID);
        if (order != null) {
            changeBuendelVersion(order.getBunID());
            realizeAllChanges();
        }
    }

    /**
     * Reads the whole list of the open orders and compares it with the list of the last check: if it differs (for
     * example because the database was changed by other means than the server), the list gets a new version.
     *
     * @param con the connection to the database
     * @throws SQLException if the list can not be read
     */
    public void checkAllOrders(Connection con) throws SQLException {
        java.util.List<Integer> values = new java.util.ArrayList<>();
        try (Statement st = con.createStatement(); ResultSet rs = st.executeQuery(getListOfOpenOrdersQuery())) {
            while (rs.next()) {
                for (int i = 1; i <= 5; i++) {
                    values.add(Integer.valueOf(rs.getInt(i)));
                }
                String subject = rs.getString(6);
                values.add(Integer.valueOf(subject == null ? 0 : subject.hashCode()));
            }
        }
        int[] list = values.stream().mapToInt(Integer::intValue).toArray();
        int[] before = checkedList;
        checkedList = list;
        if (before != null && !Arrays.equals(before, list)) {
            CURRENT_VERSION.incrementAndGet();
        }
    }

    private static ConnectionFactory getConnectionFactory() {
        return ServerPluginManager.getInstance().getSingleInstance(ConnectionFactory.class);
    }

    private static final ConfigValue<String> USER_VIEW_FIELD = new ConfigValue<>(HDConfigKeys.CLIENT_USER_VIEW_FIELD);

    /**
     * @return the user field chosen (the free choice, "Freiauswahl") by the setting {@link HDConfigKeys#CLIENT_USER_VIEW_FIELD} to
     *         show the owner of a ticket in the list, null if none is chosen or the chosen one has no column in tblUser
     */
    @Nullable
    public UserField<?> getFreiauswahlUserField() {
        String key = USER_VIEW_FIELD.get();
        if (key == null || key.isEmpty()) {
            return null;
        }
        for (Field oldField : Field.values()) {
            if (oldField.name().startsWith("USERDATA") && oldField.getKey() != null) {
                com.inet.usersandgroups.api.Field<?> field = HDFieldLocator.getFieldForOldDbField(oldField);
                if (field instanceof UserField && key.equals(field.getKey())) {
                    return (UserField<?>)field;
                }
            }
        }
        return null;
    }

    /**
     * @return whether a user field is chosen to show the owner of a ticket, so that the list reads tblUser
     */
    public boolean isUserViewField() {
        return getFreiauswahlUserField() != null;
    }

    /**
     * @return the column that shows the owner of a ticket in the list: the tblUser column of the chosen user field, else the
     *         owner's id in tblAuftraege
     */
    public String getUserViewField() {
        UserField<?> field = getFreiauswahlUserField();
        return field == null ? "tblAuftraege.UsrID" : "tblUser." + HDFieldLocator.getOldDbFieldForNewField(field).getKey();
    }

    /**
     * Publishes the change of a user to the list: the open tickets the user owns get a new version, so that the clients
     * show the user's new data.
     *
     * @param accountID the id of the changed user
     */
    public void notifyUserChangeToOrders(GUID accountID) {
        try (Connection con = getConnectionFactory().getConnection();
                PreparedStatement st = con.prepareStatement("SELECT a.AufID FROM tblAuftraege a JOIN tblBuendel b ON b.BunID = a.AufID "
                        + "JOIN tblUser u ON u.UsrID = a.UsrID WHERE b.Status < 300 AND u.UserGUID = ?")) {
            st.setString(1, accountID.toString());
            try (ResultSet rs = st.executeQuery()) {
                while (rs.next()) {
                    changeBuendelVersion(rs.getInt(1));
                }
            }
        } catch (SQLException e) {
            throw new PersistenceException(e);
        }
        realizeAllChanges();
    }
}
