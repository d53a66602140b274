/*
 * Builds the ticket manager's parts and hands them out. The unchecked reader, the permission
 * checker, the checking reader and the action checker are made once in the constructor, each from
 * the ones made before it. The id generator and the manipulator are made only on first use, with
 * double-checked locking. One AtomicInteger counts the writes in progress and is shared with the
 * manipulator. Both the manipulator's transactions and the backdoor updates here raise it while
 * they write, and checkForVeto refuses while it is above zero. Each backdoor update starts a
 * change collector before it writes and fires the collected events only after the write succeeds.
 */
package com.inet.helpdesk.ticketmanager;

import com.inet.helpdesk.core.data.ConnectionFactory;
import com.inet.helpdesk.core.ticketmanager.TicketActionChecker;
import com.inet.helpdesk.core.ticketmanager.TicketManagerFactory;
import com.inet.helpdesk.core.ticketmanager.TicketManagerMaintenance;
import com.inet.helpdesk.core.ticketmanager.TicketManagerVetoPower;
import com.inet.helpdesk.core.ticketmanager.TicketManipulator;
import com.inet.helpdesk.core.ticketmanager.TicketManipulatorBackdoor;
import com.inet.helpdesk.core.ticketmanager.TicketPermissionChecker;
import com.inet.helpdesk.core.ticketmanager.TicketReader;
import com.inet.helpdesk.core.ticketmanager.TicketReaderForSystem;
import com.inet.helpdesk.core.ticketmanager.model.MutableReaStepData;
import com.inet.helpdesk.core.ticketmanager.model.ReaStepVO;
import com.inet.helpdesk.ticketmanager.access.TicketActionCheckerImpl;
import com.inet.helpdesk.ticketmanager.access.TicketPermissionCheckerImpl;
import com.inet.helpdesk.ticketmanager.dao.TicketReadDAO;
import com.inet.helpdesk.ticketmanager.dao.TicketWriteDAO;
import com.inet.helpdesk.ticketmanager.internal.IDGenerator;
import com.inet.helpdesk.ticketmanager.internal.TicketChangeCollector;
import com.inet.helpdesk.usersandgroups.HDUsersAndGroups;
import com.inet.id.GUID;
import com.inet.plugin.ServerPluginManager;
import com.inet.plugin.veto.VetoSemaphore;
import com.inet.thread.ServerLock;

import java.sql.SQLException;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The ticket manager of the plug-in: creates the reader, the checkers and the manipulator over the database of the
 * registered {@link ConnectionFactory}. The id generator reads the database, so it is made when it is first needed.
 * It is also the veto power of the ticket manager: it counts the changes being written.
 */
public class TicketManagerFactoryImpl implements TicketManagerFactory, TicketManipulatorBackdoor, TicketManagerMaintenance, TicketManagerVetoPower
{
    /**
     * The unchecked reader: every other part is built over it, and its DAO feeds each change
     * collector started here.
     */
    private final TicketReaderImpl                readerForSystem;

    private final TicketPermissionCheckerImpl     permissionChecker;

    private final TicketReaderWithPermissionCheck reader;

    private final TicketActionCheckerImpl         actionChecker;

    /**
     * Volatile so that a thread taking the unlocked fast path in getIDGenerator sees a fully built
     * generator.
     */
    private volatile IDGenerator                  idGenerator;

    /**
     * Volatile for the same reason as idGenerator, for the double-checked locking in
     * getManipulatorInternal.
     */
    private volatile TicketManipulatorInternal    manipulator;

    /**
     * Count of the writes in progress, shared with the manipulator. Any increment must be matched
     * by a decrement in a finally block, or checkForVeto would veto for good.
     */
    private final AtomicInteger                   runningWrites = new AtomicInteger();

    /**
     * Creates the parts of the ticket manager.
     */
    public TicketManagerFactoryImpl()
    {
        // The order is required: each later part takes the parts made before it.
        readerForSystem = new TicketReaderImpl( new TicketReadDAO() );
        permissionChecker = new TicketPermissionCheckerImpl( readerForSystem );
        reader = new TicketReaderWithPermissionCheck( readerForSystem, permissionChecker );
        actionChecker = new TicketActionCheckerImpl( readerForSystem, permissionChecker );
    }

    @Override
    public TicketReader getReader()
    {
        return reader;
    }

    @Override
    public TicketReaderForSystem getReaderForSystem()
    {
        return readerForSystem;
    }

    @Override
    public TicketActionChecker getTicketActionChecker()
    {
        return actionChecker;
    }

    @Override
    public TicketPermissionChecker getTicketPermissionChecker()
    {
        return permissionChecker;
    }

    @Override
    public TicketManipulator getManipulator()
    {
        return getManipulatorInternal();
    }

    private TicketManipulatorInternal getManipulatorInternal()
    {
        // The volatile field is read once into a local variable, so the common path after creation
        // costs a single volatile read and no lock.
        TicketManipulatorInternal result = manipulator;
        if( result == null )
        {
            synchronized( this )
            {
                if( manipulator == null )
                {
                    // getIDGenerator locks the same monitor again, which Java allows because
                    // monitors are reentrant. The manipulator shares runningWrites, so its
                    // transactions count towards the veto.
                    manipulator = new TicketManipulatorInternal( readerForSystem, permissionChecker, actionChecker, getIDGenerator(), runningWrites );
                }
                result = manipulator;
            }
        }
        return result;
    }

    @Override
    public TicketManagerMaintenance getMaintenance()
    {
        return this;
    }

    @Override
    public TicketManagerVetoPower getVetoPower()
    {
        return this;
    }

    /**
     * Vetoes while changes of tickets are being written to the database.
     */
    @Override
    public VetoSemaphore checkForVeto()
    {
        // The counter is read once so that the test and the message use the same number. With 2
        // writes running the message is "2 change(s) of tickets are being written"; with 0, null
        // is returned, meaning no veto.
        int running = runningWrites.get();
        return running > 0 ? new VetoSemaphore( running + " change(s) of tickets are being written" ) : null;
    }

    @Override
    public IDGenerator getIDGenerator()
    {
        IDGenerator result = idGenerator;
        if( result == null )
        {
            synchronized( this )
            {
                if( idGenerator == null )
                {
                    // Looked up at first use rather than in the constructor, so a
                    // ConnectionFactory must be registered by the time an id or the manipulator is
                    // first needed.
                    idGenerator = new IDGenerator( ServerPluginManager.getInstance().getSingleInstance( ConnectionFactory.class ) );
                }
                result = idGenerator;
            }
        }
        return result;
    }

    @Override
    public <T> T updateTicketAndUpdateSearchIndexAfterwardsAndSendEvent( int ticketId, Callable<T> update ) throws SQLException
    {
        return updateTicketAndUpdateSearchIndexAfterwardsAndSendEvent( ticketId, update, false );
    }

    @Override
    public <T> T updateTicketAndUpdateSearchIndexAfterwardsAndSendEvent( int ticketId, Callable<T> update, boolean onlyReadUnreadChange ) throws SQLException
    {
        // The ticket lock is held across the existence check, the update and the events, so other
        // locked changes to the same ticket cannot come in between.
        try( ServerLock lock = TicketManipulatorSync.getTicketLock( ticketId ) )
        {
            // The collector is fed before update.call runs and asked for its changes afterwards,
            // so the events cover what the callable wrote.
            TicketChangeCollector collector = TicketChangeCollector.start( readerForSystem.getDAO(), false );
            // A ticket that cannot be read yet is taken to be created by the callable, so it is
            // collected as a new ticket.
            boolean exists = readerForSystem.getTicket( ticketId ) != null;
            if( exists )
            {
                collector.collectChangedTicket( ticketId );
                if( !onlyReadUnreadChange )
                {
                    // A change that only touches the read/unread state does not mark the ticket's
                    // steps as affected.
                    collector.markThatAllReaStepsMayBeAffected( ticketId );
                }
            }
            else
            {
                collector.collectNewCreatedTicket( ticketId );
            }
            T result;
            // Only the callable itself is counted, not the collecting or the events.
            runningWrites.incrementAndGet();
            try
            {
                result = update.call();
            }
            catch( SQLException | RuntimeException e )
            {
                throw e;
            }
            catch( Exception e )
            {
                // SQLException and runtime exceptions pass through unchanged, and any other
                // checked exception from the callable is wrapped in an SQLException to fit the
                // method's throws clause.
                throw new SQLException( e );
            }
            finally
            {
                // Decremented in finally so that a failing callable still lowers the count.
                runningWrites.decrementAndGet();
            }
            // Reached only when the callable succeeded; an exception leaves the method without
            // firing any event.
            TicketManipulatorInternal.fireEvents( collector.collectChanges().getDataForEvent() );
            return result;
        }
    }

    @Override
    public void updateReaStepFields( int reaStepId, MutableReaStepData data )
    {
        // The step is read before taking the lock because the ticket to lock is known only from
        // the step.
        ReaStepVO step = readerForSystem.getReaStep( reaStepId );
        if( step == null )
        {
            // An unknown step id fails before any lock is taken or anything is written.
            throw new IllegalArgumentException( "There is no step " + reaStepId );
        }
        int ticketId = step.getOrgBunID();
        try( ServerLock lock = TicketManipulatorSync.getTicketLock( ticketId ) )
        {
            TicketChangeCollector collector = TicketChangeCollector.start( readerForSystem.getDAO(), false );
            collector.collectChangedTicket( ticketId );
            collector.markUpdatedReaStep( ticketId, reaStepId );
            // Runs through the manipulator's inTransaction for commit or rollback and for the
            // runningWrites count. The model is null because no ticket ids are handed out here.
            getManipulatorInternal().inTransaction( con -> new TicketWriteDAO().updateReaStep( con, reaStepId, data, null ), null );
            TicketManipulatorInternal.fireEvents( collector.collectChanges().getDataForEvent() );
        }
    }

    @Override
    public void removeReferencesToUserAccountFromAllTicketsAndReaSteps( GUID userAccountID )
    {
        // A user id of -1 means the account has no user here, so there are no references to
        // remove.
        Integer userID = HDUsersAndGroups.getUserID( userAccountID );
        if( userID == -1 )
        {
            return;
        }
        // Every ticket that references the user is collected with all its steps before the single
        // transaction runs, so one event batch covers them all.
        TicketChangeCollector collector = TicketChangeCollector.start( readerForSystem.getDAO(), false );
        for( Integer ticketId : readerForSystem.getDAO().getTicketIDsReferencingUser( userID.intValue() ) )
        {
            collector.collectChangedTicket( ticketId.intValue() );
            collector.markThatAllReaStepsMayBeAffected( ticketId.intValue() );
        }
        // A single statement in one transaction clears the user from all tickets and steps. If it
        // fails, inTransaction throws and no events are fired.
        getManipulatorInternal().inTransaction( con -> new TicketWriteDAO().removeUserReferences( con, userID.intValue() ), null );
        TicketManipulatorInternal.fireEvents( collector.collectChanges().getDataForEvent() );
    }
}
