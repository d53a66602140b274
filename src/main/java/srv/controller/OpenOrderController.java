package srv.controller;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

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
}
