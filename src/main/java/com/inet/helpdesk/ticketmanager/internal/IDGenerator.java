package com.inet.helpdesk.ticketmanager.internal;

import com.inet.config.ConfigValue;
import com.inet.error.PersistenceException;
import com.inet.helpdesk.config.HDConfigKeys;
import com.inet.helpdesk.core.data.ConnectionFactory;
import com.inet.helpdesk.core.ticketmanager.TicketManipulatorBackdoor;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Provides access to unused Ticket and rea step ID's in a threadsafe manner
 */
public class IDGenerator implements TicketManipulatorBackdoor.IDGeneratorBackdoor{

    
    private AtomicInteger ticketIDGen;
    private AtomicInteger reaIDGen;
    private ConnectionFactory factory;
    
    /**
     * setValue can run while fields are initialised, before the constructor assigns factory. The
     * null check prevents reset from running without a connection factory.
     */
    private final ConfigValue<Integer> TICKET_START_ID = new ConfigValue<Integer>(HDConfigKeys.TICKET_START_TICKET_ID){

        @Override
        protected void setValue( String strValue ) throws IllegalArgumentException {
            super.setValue(strValue);
            if(IDGenerator.this.factory!=null)
                IDGenerator.this.reset(); //ticket ID's must be COMPLETELY reset to the new value, because the existing ID's smaller than the new value are no longer valid
        }
        
    };
    
    public IDGenerator(ConnectionFactory factory){
        this.factory = factory;
        reset();
    }
    
    /**
     * Completely reinitializes the ID generator, setting the current value of the highest TicketID to the largest valid TicketID.
     */
    @Override
    public synchronized void reset(){
        try(Connection con = factory.getConnection();
                Statement maxTicket = con.createStatement();
                ResultSet rs = maxTicket.executeQuery( "SELECT max(BunID) from tblBuendel" );){
            if(rs.next()){
                // max() returns a row even for an empty table, and its NULL reads as 0.
                ticketIDGen = new AtomicInteger(rs.getInt( 1 ));
            }else{
                ticketIDGen = new AtomicInteger(0);
            }
            Integer minTicketId = TICKET_START_ID.get();
            // The next ID handed out is at least the configured start ID. With a start of 1000 and
            // a maximum of 250, the counter becomes 999 and the next ID is 1000. With a maximum of
            // 1500, the next ID is 1501.
            ticketIDGen.set(Math.max(ticketIDGen.get(), minTicketId-1));
            try(Statement maxReaStep = con.createStatement();
                    ResultSet rs2 = maxReaStep.executeQuery( "SELECT max(ReaID) from tblRealisierung" );){
                if(rs2.next()){
                    reaIDGen = new AtomicInteger(rs2.getInt( 1 ));
                }else{
                    reaIDGen = new AtomicInteger(0);
                }

                
            }
        }catch(SQLException e){
            throw new PersistenceException( e );
        }
    }

    /**
     * Generates a new ID that is higher than all existing tickets until now.
     * @return the next unused ID
     */
    @Override
    public synchronized int generateNewTicketID(){
        // This is synchronized together with reset and transactionFailed, so a reset cannot
        // interleave with issuing an ID.
        return ticketIDGen.incrementAndGet();
    }
    
    @Override
    public synchronized int generateNewReaStepID(){
         // This is synchronized together with reset, so a reset cannot interleave with issuing an ID.
         return reaIDGen.incrementAndGet();
    }
    
    /**
     * Is called whenever creating a DB-entry with the specified ID fails, so that the same ID is not given out again
     * unnecessarily and creates an endless loop of DuplicateEntryExceptions.
     * @param ticketID the ticket ID from generateNewTicket which is now a null-entry in the DB
     */
    public synchronized void transactionFailed(int ticketID){
        // The failed ID stays used. The counter moves up to it only when a reset has set it lower
        // since the ID was handed out; otherwise the next ID is already a later one.
        if(ticketIDGen.get() < ticketID){ //in case a reset ran after the ID was generated,
                                //where ticketIDGen < generatedID
            ticketIDGen.set(ticketID);
        }
    }

    @Override
    public int getLastUsedTicketID(){
        // This returns the ID last handed out, or the seed value from reset if none has been
        // issued since.
        return ticketIDGen.get();
    }
}
