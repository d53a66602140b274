package com.inet.helpdesk.core.ticketmanager;

import com.inet.helpdesk.core.ticketmanager.model.MutableReaStepData;
import com.inet.plugin.ServerPluginManager;

import java.sql.SQLException;
import java.util.concurrent.Callable;

/**
 * Access of the server's older code to the internals of the ticket manager: the id generator, changes written
 * directly to the database that the ticket manager then takes up, and field changes of steps without a new step.
 */
public interface TicketManipulatorBackdoor
{
    /**
     * Hands out the ids of new tickets and steps.
     */
    interface IDGeneratorBackdoor
    {
        /**
         * Reads the highest ids from the database again.
         */
        void reset();

        /**
         * @return an id that no ticket has yet
         */
        int generateNewTicketID();

        /**
         * @return an id that no step has yet
         */
        int generateNewReaStepID();

        /**
         * @return the ticket id handed out last
         */
        int getLastUsedTicketID();
    }

    /**
     * @return the backdoor of the registered ticket manager
     * @throws IllegalStateException if the registered ticket manager has none
     */
    static TicketManipulatorBackdoor getBackdoor()
    {
        TicketManagerFactory factory = ServerPluginManager.getInstance().getSingleInstance( TicketManagerFactory.class );
        if( !( factory instanceof TicketManipulatorBackdoor ) )
        {
            throw new IllegalStateException( "The registered ticket manager has no backdoor: " + factory );
        }
        return (TicketManipulatorBackdoor)factory;
    }

    /**
     * @return the id generator
     */
    IDGeneratorBackdoor getIDGenerator();

    /**
     * Runs a change that writes to the database directly, under the lock of the ticket, and afterwards reads the
     * ticket again and tells the listeners of the change.
     *
     * @param <T> the type of the result
     * @param ticketId the id of the changed ticket
     * @param update the change
     * @return the result of the change
     * @throws SQLException if the change fails
     */
    <T> T updateTicketAndUpdateSearchIndexAfterwardsAndSendEvent( int ticketId, Callable<T> update ) throws SQLException;

    /**
     * Runs a change like {@link #updateTicketAndUpdateSearchIndexAfterwardsAndSendEvent(int, Callable)}.
     *
     * @param <T> the type of the result
     * @param ticketId the id of the changed ticket
     * @param update the change
     * @param onlyReadUnreadChange true if the change only marks the ticket read or unread, so that no step of it is
     *            affected
     * @return the result of the change
     * @throws SQLException if the change fails
     */
    <T> T updateTicketAndUpdateSearchIndexAfterwardsAndSendEvent( int ticketId, Callable<T> update, boolean onlyReadUnreadChange ) throws SQLException;

    /**
     * Changes fields of a step without adding a step, and tells the listeners of the change.
     *
     * @param reaStepId the id of the step
     * @param data the new values
     */
    void updateReaStepFields( int reaStepId, MutableReaStepData data );
}
