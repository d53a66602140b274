package srv.controller.ticket;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import com.inet.error.PersistenceException;
import com.inet.helpdesk.core.data.ConnectionFactory;
import com.inet.plugin.ServerPluginManager;

import srv.controller.OpenOrderController;

/**
 * The open orders of one resource in the open-order list of the desktop clients.
 */
public class ResourceOrders {
    private final int id;

    /**
     * @param id the numeric id of the resource, 0 for the orders without resource
     */
    public ResourceOrders(int id) {
        this.id = id;
    }

    /**
     * @return the numeric id of the resource
     */
    public int getId() {
        return id;
    }

    /**
     * Publishes a change of the resource's orders (for example of their processing times): each open order of the
     * resource is noted as changed, and the changes are published, so that the clients read them again.
     *
     * @param controller the open-order list
     */
    public void realizeChanges(OpenOrderController controller) {
        try (Connection con = ServerPluginManager.getInstance().getSingleInstance(ConnectionFactory.class).getConnection();
                PreparedStatement st = con.prepareStatement("SELECT a.AufID FROM tblAuftraege a JOIN tblBuendel b ON b.BunID = a.AufID WHERE b.Status < 300 AND a.ResID = ?")) {
            st.setInt(1, id);
            try (ResultSet rs = st.executeQuery()) {
                while (rs.next()) {
                    controller.changeBuendelVersion(rs.getInt(1));
                }
            }
        } catch (SQLException e) {
            throw new PersistenceException(e);
        }
        controller.realizeAllChanges();
    }
}
