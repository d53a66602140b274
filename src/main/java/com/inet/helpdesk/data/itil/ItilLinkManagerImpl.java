/*
 * Stores master/slave links between tickets in table tblItilLinks, mirrors them in an in-memory
 * ItilLinkCache and keeps the ItiCount column of tblAuftraege in step. connectionCreated must run
 * first, because the cache stays null until it builds the cache from the table. Each writing
 * method takes the write lock, edits rows through an updatable result set, updates counts and
 * cache, and records per-ticket count differences. After unlocking, it calls realizeAllChanges
 * when any changeBuendelVersion call returned a positive value, then tells the listeners. The
 * three read methods answer from the cache alone, without a database query.
 */
package com.inet.helpdesk.data.itil;

import com.inet.error.PersistenceException;
import com.inet.helpdesk.core.HDLogger;
import com.inet.helpdesk.core.data.ConnectionCreationListener;
import com.inet.helpdesk.core.data.ConnectionFactory;
import com.inet.helpdesk.core.data.ItilLinkManager;
import com.inet.helpdesk.core.error.HelpDeskErrorCodes;
import com.inet.plugin.ServerPluginManager;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import javax.annotation.Nonnull;

import srv.ServerUtilities;
import srv.mail.Mail;

/**
 * This class provides the possibility to mark different tickets as an itil master and slave. A master can have many
 * slaves, a slave can only have one master. If a master changes all slaves get the new master, if a slave is attached
 * to another master then the slave disconnect from the old master. If we remove a master all slaves are removed if we
 * remove a slave then the relationship to the master is removed.
 *
 */
public class ItilLinkManagerImpl implements ItilLinkManager, ConnectionCreationListener {

    /**
     * A query to return the master for a given slave.
     */
    private static final String SELECT_ITIL_LINK = "Select * From tblItilLinks Where SlaveAufID = ?";

    /**
     * Recalculates the ItiCount of a ticket from the number of its links as master
     */
    private static final String UPDATE_ITIL_MASTERCOUNT =
        "Update tblAuftraege Set ItiCount = (Select count(*) From tblItilLinks Where MasterAufID = ?) Where AufID = ?";

    /**
     * Sets ItiCount of ticket AufID to a fixed value: 1 for a newly linked slave, 0 for an
     * unlinked slave or a master left with no links.
     */
    private static final String UPDATE_ITIL_COUNT = "Update tblAuftraege Set ItiCount = ? Where AufID = ?";

    /**
     * A copy-on-write list lets listeners be registered or removed while notifyListeners is
     * iterating; the loop keeps working on the snapshot it started with.
     */
    private final CopyOnWriteArrayList<ItilLinkChangeListener> listeners = new CopyOnWriteArrayList<>();

    /**
     * Writers hold the write lock across the database edits and the matching cache edits, so the
     * cache and the table change together.
     */
    private final ReentrantReadWriteLock lock = new ReentrantReadWriteLock();

    private final ReentrantReadWriteLock.ReadLock readLock = lock.readLock();

    private final ReentrantReadWriteLock.WriteLock writeLock = lock.writeLock();

    /**
     * Null until connectionCreated runs; each call replaces it with a new instance, so earlier
     * contents are dropped rather than merged.
     */
    private ItilLinkCache cache;

    /**
     * @see ConnectionCreationListener#connectionCreated()
     */
    @Override
    public void connectionCreated() {
        try {
            // Readers that call tryLock fail while this is held, so they read the cache without
            // the read lock in the meantime.
            writeLock.lock();
            cache = new ItilLinkCache();
            // Rebuilds the whole cache from every row of the link table. Each row is added as one
            // master-to-slave pair.
            try (Connection con = getConnection();
                    Statement stm = con.createStatement();
                    ResultSet rs = stm.executeQuery( "Select * From tblItilLinks" )) {
                while( rs.next() ) {
                    int masterID = rs.getInt( "MasterAufID" );
                    int slaveID = rs.getInt( "SlaveAufID" );
                    cache.addLink( masterID, slaveID );
                }
            } catch( SQLException ex ) {
                // The exception is only logged, so the cache keeps whatever rows were read before
                // the failure.
                HDLogger.fatal( ex );// if we have no database connection we will never come here but if something
                                     // messed up, we have a problem and should be aware that we have problem
            }
        } finally {
            writeLock.unlock();
        }
    }

    /**
     * @see ItilLinkManager#registerListener(ItilLinkChangeListener)
     */
    @Override
    public void registerListener( ItilLinkChangeListener listener ) {
        // Null listeners are ignored, so the loop in notifyListeners never has to check for null.
        if( listener != null ) {
            listeners.add( listener );
        }
    }

    /**
     * @see ItilLinkManager#unregisterListener(ItilLinkChangeListener)
     */
    @Override
    public void unregisterListener( ItilLinkChangeListener listener ) {
        if( listener != null ) {
            listeners.remove( listener );
        }
    }

    /**
     * Turns the collected differences into old/new pairs. The new count comes from the cache, and
     * the old count is the new count minus the difference. Example: one slave of master A, which
     * has 3 slaves, moves to master B, which has 1. The differences are A:-1 and B:+1, the cache
     * now gives A=2 and B=2, and the resulting pairs are A 3→2 and B 1→2.
     */
    private void notifyListeners( Map<Integer, Integer> changedTicketLinkCountDiff ) {
        Map<Integer, ItilCountChange> changedItils = new HashMap<>();
        for( Map.Entry<Integer, Integer> en : changedTicketLinkCountDiff.entrySet() ) {
            if( en.getValue().intValue() != 0 ) {// should not happen but we don't want to send unchanged values to the
                                                 // listeners
                Integer ticketId = en.getKey();
                // Called after the write lock has been released. It reads the cache state left by
                // the finished change.
                int newCount = getItilLinkCount( ticketId );
                int oldCount = newCount - en.getValue().intValue();
                changedItils.put( ticketId, new ItilCountChange( oldCount, newCount ) );
            }
        }
        ItilLinkChangeEvent event = new ItilLinkChangeEvent( changedItils );
        // Every listener gets the same event. An exception from one listener is logged and does
        // not stop the rest.
        for( ItilLinkChangeListener l : listeners ) {
            try {
                l.dataChanged( event );
            } catch( Throwable t ) {
                HDLogger.error( t );// we don't want that one listener can mess up everything
            }
        }
    }

    /**
     * @see ItilLinkManager#linkItilSlavesToItilMaster(int, Set, String)
     */
    @Override
    public int linkItilSlavesToItilMaster( int itilMasterID, @Nonnull Set<Integer> itilSlaveIDs,
            @Nonnull String producerEmail ) {
        // retVal holds the largest value any changeBuendelVersion call returned. changes records
        // whether any row was inserted or updated.
        int retVal = 0;
        boolean changes = false;
        Map<Integer, Integer> changedTicketLinkCountDiff = new HashMap<>();
        try {
            writeLock.lock();
            // The select must be scrollable and updatable, because rows are changed, inserted or
            // deleted through the result set itself.
            try (Connection con = getConnection();
                    PreparedStatement pstmSelect = con.prepareStatement( SELECT_ITIL_LINK, ResultSet.TYPE_SCROLL_SENSITIVE, ResultSet.CONCUR_UPDATABLE );
                    PreparedStatement pstmUpdateMasterCount = con.prepareStatement( UPDATE_ITIL_MASTERCOUNT );
                    PreparedStatement pstmUpdateSlaveCount = con.prepareStatement( UPDATE_ITIL_COUNT )) {
                // Each slave has at most one row, since the select is keyed by SlaveAufID. So a
                // single rs.next() tells whether the slave is already linked.
                for( int slaveID : itilSlaveIDs ) {
                    pstmSelect.setInt( 1, slaveID );
                    try (ResultSet rs = pstmSelect.executeQuery()) {
                        boolean alreadyLinkedToMaster = rs.next();
                        if( alreadyLinkedToMaster ) {
                            int previousMasterID = rs.getInt( "MasterAufID" );
                            // A slave already linked to this master is skipped. If every slave is
                            // skipped, changes stays false, and the master count update, the mail
                            // and the notification are all skipped.
                            if( previousMasterID != itilMasterID ) {// otherwise this is no change for this slave
                                // Repoints the existing row. The slave keeps ItiCount 1, so only
                                // the two masters' counts change, and no difference is stored for
                                // the slave.
                                rs.updateInt( "MasterAufID", itilMasterID );
                                rs.updateRow();
                                // update the master if the relationship to the old master is broken
                                updateItilLinkCount( pstmUpdateMasterCount, previousMasterID, previousMasterID );// update
                                                                                                                 // the
                                                                                                                 // previous
                                                                                                                 // master
                                storeItilCountDiff( previousMasterID, -1, changedTicketLinkCountDiff );
                                // Only the new master's in-memory difference is stored here. Its
                                // ItiCount column is recounted once after the loop.
                                storeItilCountDiff( itilMasterID, 1, changedTicketLinkCountDiff );
                                // The slave is removed before it is re-added, because removeLink
                                // also drops it from the cache's set of linked slaves. Doing it
                                // the other way round would leave it out of that set.
                                cache.removeLink( previousMasterID, slaveID );
                                cache.addLink( itilMasterID, slaveID );
                                retVal = Math.max( retVal,
                                    ServerUtilities.getOpenOrderController().changeBuendelVersion( previousMasterID ) );
                                retVal = Math.max( retVal,
                                    ServerUtilities.getOpenOrderController().changeBuendelVersion( slaveID ) );
                                changes = true;
                            }
                        } else {// this slave is unknown so far
                            // we want to add this entry
                            rs.moveToInsertRow();
                            // A slave with no row yet gets a new row, so it moves from 0 to 1
                            // link, and the master gains one link.
                            rs.updateInt( "MasterAufID", itilMasterID );
                            rs.updateInt( "SlaveAufID", slaveID );
                            rs.insertRow();
                            updateItilLinkCount( pstmUpdateSlaveCount, 1, slaveID );
                            storeItilCountDiff( itilMasterID, 1, changedTicketLinkCountDiff );
                            storeItilCountDiff( slaveID, 1, changedTicketLinkCountDiff );
                            cache.addLink( itilMasterID, slaveID );
                            retVal = Math.max( retVal,
                                ServerUtilities.getOpenOrderController().changeBuendelVersion( slaveID ) );
                            changes = true;
                        }
                    }
                }
                if( changes ) {
                    // Recounts the new master from the table once, after all inserts and updates
                    // in the loop have been made.
                    updateItilLinkCount( pstmUpdateMasterCount, itilMasterID, itilMasterID );// update the new master
                    retVal = Math.max( retVal,
                        ServerUtilities.getOpenOrderController().changeBuendelVersion( itilMasterID ) );
                    // A failure while sending mail is only logged. It does not undo the links that
                    // were already written.
                    try {
                        Hashtable ht = new Hashtable<>();
                        ht.put( "aufid", String.valueOf( itilMasterID ) );
                        Mail.send( ht, 15, producerEmail );
                    } catch( Exception ex ) {
                        HDLogger.error( ex );
                    }
                }
            } catch( SQLException ex ) {
                throw PersistenceException.createWithCode( ex, HelpDeskErrorCodes.SQL_EXECUTION_ERROR );
            }
        } finally {
            writeLock.unlock();
        }
        // Done after the write lock is released, so the follow-up work and the listener callbacks
        // do not run while readers are locked out.
        if( retVal > 0 ) {
            ServerUtilities.getOpenOrderController().realizeAllChanges();
        }
        if( changes ) {
            notifyListeners( changedTicketLinkCountDiff );
        }
        return retVal;
    }

    /**
     * Adds diffChange to the ticket's running total, starting from 0. Example: a master that loses
     * 3 slaves ends with a total of -3.
     */
    private void storeItilCountDiff( int ticketId, int diffChange, Map<Integer, Integer> changedTicketLinkCountDiff ) {
        Integer diff = changedTicketLinkCountDiff.get( ticketId );
        if( diff == null ) {
            diff = 0;
        }
        diff += diffChange;
        changedTicketLinkCountDiff.put( ticketId, diff );
    }

    /**
     * @see ItilLinkManager#removeLinkFromItilSlaveToItilMaster(int)
     */
    @Override
    public int removeLinkFromItilSlaveToItilMaster( int itilSlaveID ) {
        int retVal = 0;
        boolean changes = false;
        Map<Integer, Integer> changedTicketLinkCountDiff = new HashMap<>();
        try {
            writeLock.lock();
            try (Connection con = getConnection();
                    PreparedStatement pstmSelect = con.prepareStatement( SELECT_ITIL_LINK, ResultSet.TYPE_SCROLL_SENSITIVE, ResultSet.CONCUR_UPDATABLE );
                    PreparedStatement pstmUpdateMasterCount = con.prepareStatement( UPDATE_ITIL_MASTERCOUNT );
                    PreparedStatement pstmUpdateSlaveCount = con.prepareStatement( UPDATE_ITIL_COUNT )) {
                pstmSelect.setInt( 1, itilSlaveID );
                try (ResultSet rs = pstmSelect.executeQuery()) {
                    // With no row, the slave is not linked, so nothing is changed and no listener
                    // is notified.
                    if( rs.next() ) {
                        int itilMasterID = rs.getInt( "MasterAufID" );
                        // The row is deleted before the master is recounted, so the count query no
                        // longer includes this slave.
                        rs.deleteRow();
                        updateItilLinkCount( pstmUpdateMasterCount, itilMasterID, itilMasterID );
                        // An unlinked slave takes part in no link, so its ItiCount is set to 0
                        // directly instead of being recounted.
                        updateItilLinkCount( pstmUpdateSlaveCount, 0, itilSlaveID );
                        storeItilCountDiff( itilMasterID, -1, changedTicketLinkCountDiff );
                        storeItilCountDiff( itilSlaveID, -1, changedTicketLinkCountDiff );
                        cache.removeLink( itilMasterID, itilSlaveID );
                        retVal = Math.max( retVal,
                            ServerUtilities.getOpenOrderController().changeBuendelVersion( itilMasterID ) );
                        retVal = Math.max( retVal,
                            ServerUtilities.getOpenOrderController().changeBuendelVersion( itilSlaveID ) );
                        changes = true;
                    }
                    // if we don't delete anything we have nothing to do
                }
            } catch( SQLException ex ) {
                throw PersistenceException.createWithCode( ex, HelpDeskErrorCodes.SQL_EXECUTION_ERROR );
            }
        } finally {
            writeLock.unlock();
        }
        if( retVal > 0 ) {
            ServerUtilities.getOpenOrderController().realizeAllChanges();
        }
        if( changes ) {
            notifyListeners( changedTicketLinkCountDiff );
        }
        return retVal;
    }

    /**
     * @see ItilLinkManager#removeAllLinksToItilMaster(int)
     */
    @Override
    public int removeAllLinksToItilMaster( int itilMasterID ) {
        int retVal = 0;
        boolean changes = false;
        Map<Integer, Integer> changedTicketLinkCountDiff = new HashMap<>();
        try {
            writeLock.lock();
            try (Connection con = getConnection();
                    PreparedStatement pstmSelect = con.prepareStatement( "Select * From tblItilLinks Where MasterAufID = ?", ResultSet.TYPE_SCROLL_SENSITIVE, ResultSet.CONCUR_UPDATABLE );
                    PreparedStatement pstmUpdateCount = con.prepareStatement( UPDATE_ITIL_COUNT )) {
                pstmSelect.setInt( 1, itilMasterID );
                try (ResultSet rs = pstmSelect.executeQuery()) {
                    // Deletes each row of this master in turn. Every deleted row lowers the
                    // master's difference by 1, and each removed slave's ItiCount is reset to 0.
                    while( rs.next() ) {
                        int itilSlaveID = rs.getInt( "SlaveAufID" );
                        rs.deleteRow();
                        updateItilLinkCount( pstmUpdateCount, 0, itilSlaveID );
                        storeItilCountDiff( itilSlaveID, -1, changedTicketLinkCountDiff );
                        storeItilCountDiff( itilMasterID, -1, changedTicketLinkCountDiff );
                        cache.removeLink( itilMasterID, itilSlaveID );
                        retVal = Math.max( retVal,
                            ServerUtilities.getOpenOrderController().changeBuendelVersion( itilSlaveID ) );
                        changes = true;
                    }
                    // Recounting the master is not needed after every row has been deleted, so it
                    // is set straight to 0. This runs only if at least one row existed.
                    if( changes ) {
                        // the master has no links left
                        updateItilLinkCount( pstmUpdateCount, 0, itilMasterID );
                        retVal = Math.max( retVal,
                            ServerUtilities.getOpenOrderController().changeBuendelVersion( itilMasterID ) );
                    }
                }
            } catch( SQLException ex ) {
                throw PersistenceException.createWithCode( ex, HelpDeskErrorCodes.SQL_EXECUTION_ERROR );
            }
        } finally {
            writeLock.unlock();
        }
        if( retVal > 0 ) {
            ServerUtilities.getOpenOrderController().realizeAllChanges();
        }
        if( changes ) {
            notifyListeners( changedTicketLinkCountDiff );
        }
        return retVal;
    }

    /**
     * @see ItilLinkManager#getItilLinkCount(int)
     */
    @Override
    public int getItilLinkCount( int ticketID ) {
        boolean locked = false;
        try {
            // When tryLock fails, the cache is still read, without holding the read lock. The
            // finally block unlocks only if the lock was actually taken.
            locked = readLock.tryLock();// tryLock returns false if the write lock is set by other threads
            return cache.getItilLinkCount( ticketID );
        } finally {
            if( locked ) {
                readLock.unlock();
            }
        }
    }

    /**
     * @see ItilLinkManager#getItilMastersLinkedToSlaves()
     */
    @Override
    public Set<Integer> getItilMastersLinkedToSlaves() {
        boolean locked = false;
        try {
            locked = readLock.tryLock();// tryLock returns false if the write lock is set by other threads
            // The cache returns a copy of the master IDs, so callers cannot change the cached map
            // through it.
            return cache.getItilMastersLinkedToSlaves();
        } finally {
            if( locked ) {
                readLock.unlock();
            }
        }
    }

    /**
     * @see ItilLinkManager#getItilSlavesLinkedTo(int)
     */
    @Override
    public Set<Integer> getItilSlavesLinkedTo( int itilMasterID ) {
        boolean locked = false;
        try {
            locked = readLock.tryLock();// tryLock returns false if the write lock is set by other threads
            // Returns an empty set for a ticket that is not a master; otherwise the cache returns
            // a copy.
            return cache.getItilSlavesLinkedTo( itilMasterID );
        } finally {
            if( locked ) {
                readLock.unlock();
            }
        }
    }

    /**
     * Binds the two parameters in order and runs the update. It serves both UPDATE_ITIL_COUNT
     * (count, ticket) and UPDATE_ITIL_MASTERCOUNT (master, master).
     */
    private void updateItilLinkCount( PreparedStatement pstm, int firstParam, int secondParam ) throws SQLException {
        pstm.setInt( 1, firstParam );
        pstm.setInt( 2, secondParam );
        pstm.executeUpdate();
    }

    /**
     * Gets a connection from the ConnectionFactory registered with the plugin manager. The callers
     * close it through try-with-resources.
     */
    private Connection getConnection() throws SQLException {
        ConnectionFactory conFactory =
            ServerPluginManager.getInstance().getSingleInstance( ConnectionFactory.class );
        return conFactory.getConnection();
    }

}
