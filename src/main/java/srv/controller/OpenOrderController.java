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
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import javax.annotation.Nullable;

import srv.orderlistcache.OrderListCommandFactory;

/**
 * Keeps the versions of the open-order list of the desktop clients: a change of a bundle is noted with
 * {@link #changeBuendelVersion(int)} and published with {@link #realizeAllChanges()}, which gives the list a new
 * version; a client that has checked an older version reads the list again.
 */
public class OpenOrderController
{
    private static final AtomicInteger    CURRENT_VERSION = new AtomicInteger();

    private final OrderListCommandFactory orderList;

    private final Set<Integer>            changedBundles  = ConcurrentHashMap.newKeySet();

    /**
     * @param orderList the command that lists the open orders
     */
    public OpenOrderController( OrderListCommandFactory orderList )
    {
        this.orderList = orderList;
    }

    /**
     * @return the query of the list of the open orders: the tickets whose status is not closed or deleted
     */
    public static String getListOfOpenOrdersQuery()
    {
        return "SELECT a.AufID, a.BunID, b.Status, a.ResID, a.UsrID, a.DerBetreff FROM tblAuftraege a JOIN tblBuendel b ON b.BunID = a.AufID "
            + "WHERE b.Status < 300 ORDER BY a.AufID";
    }

    /**
     * @return the version of the list the last published change gave
     */
    public static int getCurrentVersion()
    {
        return CURRENT_VERSION.get();
    }

    /**
     * @return the command that lists the open orders
     */
    public OrderListCommandFactory getOrderList()
    {
        return orderList;
    }

    /**
     * Starts with the database: changes noted before are dropped, the clients read the list anew.
     */
    public void init()
    {
        changedBundles.clear();
        CURRENT_VERSION.incrementAndGet();
    }

    /**
     * Notes the change of a bundle; it is published with the next {@link #realizeAllChanges()}.
     *
     * @param bunId the id of the bundle (ticket)
     * @return 1: the change must be published
     */
    public int changeBuendelVersion( int bunId )
    {
        changedBundles.add( Integer.valueOf( bunId ) );
        return 1;
    }

    /**
     * Publishes the noted changes: the list gets a new version. Without noted changes nothing happens.
     */
    public void realizeAllChanges()
    {
        if( changedBundles.isEmpty() )
        {
            return;
        }
        changedBundles.clear();
        CURRENT_VERSION.incrementAndGet();
    }

    private static final ConfigValue<String> USER_VIEW_FIELD = new ConfigValue<>( HDConfigKeys.CLIENT_USER_VIEW_FIELD );

    /**
     * @return the user field chosen (the free choice, "Freiauswahl") by the setting {@link HDConfigKeys#CLIENT_USER_VIEW_FIELD} to
     *         show the owner of a ticket in the list, null if none is chosen or the chosen one has no column in tblUser
     */
    @Nullable
    public UserField<?> getFreiauswahlUserField()
    {
        String key = USER_VIEW_FIELD.get();
        if( key == null || key.isEmpty() )
        {
            return null;
        }
        for( Field oldField : Field.values() )
        {
            if( oldField.name().startsWith( "USERDATA" ) && oldField.getKey() != null )
            {
                com.inet.usersandgroups.api.Field<?> field = HDFieldLocator.getFieldForOldDbField( oldField );
                if( field instanceof UserField && key.equals( field.getKey() ) )
                {
                    return (UserField<?>)field;
                }
            }
        }
        return null;
    }

    /**
     * @return whether a user field is chosen to show the owner of a ticket, so that the list reads tblUser
     */
    public boolean isUserViewField()
    {
        return getFreiauswahlUserField() != null;
    }

    /**
     * @return the column that shows the owner of a ticket in the list: the tblUser column of the chosen user field, else the
     *         owner's id in tblAuftraege
     */
    public String getUserViewField()
    {
        UserField<?> field = getFreiauswahlUserField();
        return field == null ? "tblAuftraege.UsrID" : "tblUser." + HDFieldLocator.getOldDbFieldForNewField( field ).getKey();
    }

    /**
     * Publishes the change of a user to the list: the open tickets the user owns get a new version, so that the clients
     * show the user's new data.
     *
     * @param accountID the id of the changed user
     */
    public void notifyUserChangeToOrders( GUID accountID )
    {
        try( Connection con = ServerPluginManager.getInstance().getSingleInstance( ConnectionFactory.class ).getConnection();
                        PreparedStatement st = con.prepareStatement( "SELECT a.AufID FROM tblAuftraege a JOIN tblBuendel b ON b.BunID = a.AufID "
                            + "JOIN tblUser u ON u.UsrID = a.UsrID WHERE b.Status < 300 AND u.UserGUID = ?" ) )
        {
            st.setString( 1, accountID.toString() );
            try( ResultSet rs = st.executeQuery() )
            {
                while( rs.next() )
                {
                    changeBuendelVersion( rs.getInt( 1 ) );
                }
            }
        }
        catch( SQLException e )
        {
            throw new PersistenceException( e );
        }
        realizeAllChanges();
    }
}
