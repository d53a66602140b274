/*
 * Runs a low-priority background thread that drives the help desk's periodic work. Each cycle it
 * opens a database connection and runs automatic order processing, deadline and escalation checks,
 * full order checks, mail reading and phone call-holder checks, chosen by the cycle counter, then
 * sleeps. The constructor starts the thread itself and blocks until the first cycle completes or
 * about 60 seconds pass. The volatile counter and stop flag are shared with the inner watchdog
 * class: one watchdog is started per counter value, and it asks an error handler to check
 * connected users whenever the counter has not moved for a heartbeat.
 */
package srv.automatic;

import com.inet.config.ConfigValue;
import com.inet.helpdesk.config.HDConfigKeys;
import com.inet.helpdesk.core.HDLogger;
import com.inet.helpdesk.core.data.ConnectionFactory;
import com.inet.helpdesk.core.error.HelpDeskErrorCodes;
import com.inet.helpdesk.core.error.HelpDeskServerException;
import com.inet.helpdesk.core.ticketmanager.timeline.TimelineDataHandler;
import com.inet.plugin.ServerPluginManager;
import com.inet.thread.ThreadUtils;
import com.inet.usersandgroups.api.user.UserAccountScope;

import java.sql.Connection;
import java.sql.SQLException;

import srv.ServerUtilities;

/**
 * Scheduler Timer
 */
public class Timer extends Thread {

    /** If true, the mail timer is activated. */
    private boolean listener = false;

    /** Parsing for new messages */
    private com.inet.helpdesk.mail.reader.EmailReader_Main emailReader = new com.inet.helpdesk.mail.reader.EmailReader_Main();

    /**
     * Replaced on every tenth cycle by a new AutoProcess built from counter / 10 and that cycle's
     * connection.
     */
    private AutoProcess autoProc = null;

    /** Cancel flag */
    private volatile boolean stop = false;

    /** Mail polling interval in minutes */
    private static int minutes;

    /** Number of completed timer cycles */
    private volatile int counter = 0;

    /**
     * Seconds used in three places: the cap on the constructor's wait, the normal sleep per cycle,
     * and the watchdog interval.
     */
    private static final int AUTO_PROCESS_HEARTBEAT = 60;

    /**
     * Read in the constructor and again at the start of each cycle, so a changed setting takes
     * effect in the next cycle.
     */
    private static final ConfigValue<Integer> MAIL_TIMER = new ConfigValue<Integer>( HDConfigKeys.MAIL_TIMER )
    {
        @Override
        protected Integer convert( String strValue ) throws IllegalArgumentException
        {
            // For example "5" stays 5, while "0" or "90" become 10.
            Integer normalValue = super.convert( strValue );
            // Values outside 1 to 60 fall back to a 10-minute interval.
            if (normalValue < 1 || normalValue > 60)
            {
                normalValue = 10;
            }
            return normalValue;
        };
    };

    /**
     * Constructor. Set the priority, name and start the timer.
     */
    public Timer() {
        try {
            // A failure here or in setName is only logged, and construction continues.
            setPriority( Thread.MIN_PRIORITY );
        } catch( Exception e ) {
            ServerUtilities.systemOut( "Timer", new HelpDeskServerException(
                    e, HelpDeskErrorCodes.TIMER_THREAD_ERROR ), "Could not set the priority of this thread" );
        }
        try {
            setName( "Timer" );
        } catch( Exception e ) {
            ServerUtilities.systemOut( "Timer", new HelpDeskServerException(
                    e, HelpDeskErrorCodes.TIMER_THREAD_ERROR ), "Could not set the name of this thread" );
        }
        // Static, so the interval is shared by every Timer instance.
        minutes = MAIL_TIMER.get();
        HDLogger.info( "Mail polling " + minutes + " min intervall" );
        // The thread must be started before the wait below, because only run() advances counter.
        start();
        // Waits in one-second steps until run() finishes its first cycle with a valid database, or
        // 60 steps pass; if the database stays invalid, counter stays 0 and the constructor
        // returns after about a minute.
        int loopCount = 0;
        do {
            try {
                Thread.sleep( 1000 );
            } catch( Exception ex ) {
                HDLogger.error( new HelpDeskServerException(
                        ex, HelpDeskErrorCodes.TIMER_THREAD_ERROR ) );
            }
            loopCount++;
        } while( counter == 0 && loopCount < AUTO_PROCESS_HEARTBEAT );
    }

    /**
     * Stops the timer.
     */
    public void stopTimer() {
        // The run loop checks this flag before each second of sleep, so it normally ends soon
        // after its current work. If join is interrupted, stopThread is skipped.
        stop = true;
        try {
            join( 10000 );
            ThreadUtils.stopThread( this );
        } catch( InterruptedException e ) {
            HDLogger.error( new HelpDeskServerException(
                    e, HelpDeskErrorCodes.TIMER_THREAD_ERROR ) );
        }
    }

    /**
     * Performs cyclical tasks: <br>
     *
     * - Order editing<br>
     *
     * - Checking the deadline and escalation data<br>
     *
     * - Checking of the mail box<br>
     *
     * - Checking the phone system
     */
    @Override
    public void run() {
        // Get connection factory
        ConnectionFactory factory = ServerPluginManager.getInstance().getSingleInstance( ConnectionFactory.class );

        // Starting at 0 makes the first cycle take the automatic-actions branch and also read
        // mail, since 0 % minutes is 0.
        counter = 0;
        // The privileged scope stays open for the whole loop and is closed only when run() ends.
        try( UserAccountScope privileged = UserAccountScope.createPrivileged() )
        {
            // -1 never equals a counter value, so the first pass starts a watchdog for counter 0.
            int watchedCount = -1;
            while( !stop ) { // Loop until stopped
                try {
                    Connection con = null;
                    ServerUtilities.setLoopCount( counter );
                    // A separate watchdog thread is started once per counter value and watches
                    // that value.
                    if( watchedCount != counter ) {
                        watchedCount = counter;
                        // The constructor starts its own thread; the object needs no reference
                        // here.
                        new TimerControlStruktur( counter );
                    }
                    try {
                        if( !listener ) {
                            // Set on the first pass; from then on the mail check below is enabled.
                            listener = true;
                        }
                        // If this throws SQLException, con stays null and the close in finally
                        // fails inside its own catch.
                        con = factory.getConnection();
                        try {
                            if( minutes != MAIL_TIMER.get() ) {
                                minutes = MAIL_TIMER.get();
                                HDLogger.info( "Mail polling " + minutes + " min intervall" );
                            }

                            // Processing due orders
                            if( counter % 10 == 0 ) { // Execute automatic actions
                                // The two branches below can never both match: counter % 10 == 0
                                // means counter % 5 == 0, while counter % 15 == 14 means counter %
                                // 5 == 4. The full check runs on counters 14, 29, 44 and so on.
                                ServerUtilities.conti.checkOpenOrders( true, con );
                                // For example, counter 30 gives run number 3.
                                autoProc = new AutoProcess( counter / 10, con );
                                autoProc.work();
                                TimelineDataHandler tdh = ServerPluginManager.getInstance()
                                        .getSingleInstance( TimelineDataHandler.class );
                                // Check if nonWorkingPeriod schedules are still valid
                                tdh.validateNonWorkingPeriods();
                                // Check the deadline data for executions
                                tdh.checkDeadlineDataForExecutions( con );
                                // Check the escalation data for executions
                                tdh.checkEscalationDataForExecutions( con );
                            } else if( counter % 15 == 14 ) { // Regularly check all orders
                                ServerUtilities.getOpenOrderController().checkAllOrders( con );
                            } else { // More tickets to change
                                ServerUtilities.conti.checkOpenOrders( false, con );
                            }
                            // If necessary, check mail
                            if( listener ) {
                                // MAIL_TIMER keeps minutes within 1 to 60. With 60-second cycles
                                // and minutes 10, mail is read on counters 0, 10, 20 and so on,
                                // the same cycles as the automatic actions.
                                if( counter % minutes == 0 ) {
                                    emailReader.readMails();
                                }
                            }
                            // If necessary, evaluate call-holder information
                            if( ServerUtilities.jtapiObs != null ) {
                                ServerUtilities.jtapiObs.checkCallHolders();
                            }
                        } catch( Exception er ) {
                            // Errors raised while stopping are not logged.
                            if( !stop ) {
                                HDLogger.error(new HelpDeskServerException(
                                        er, HelpDeskErrorCodes.TIMER_EXECUTION_ERROR ) );
                            }
                        }
                    } catch( SQLException sqle ) {
                        if( !stop ) {
                            ServerUtilities.systemOut( "Timer", sqle, "unable to start Processes" );
                        }
                    } finally {
                        try {
                            con.close();
                        } catch( Throwable e ) {
                            // nothing;
                        }
                    }
                    // If the database connection is invalid, counter is not advanced and the same
                    // cycle is retried after 5 seconds; this also keeps the watchdog's counter
                    // unchanged.
                    int sleepTimeCounter = 5;
                    boolean fastCycle = Boolean.valueOf(System.getProperty("debugFastCycle", "false"));

                    if( factory.isHelpDeskDatabaseConnectionValid() ) {
                        counter++;
                        // 10 seconds when the system property debugFastCycle is "true", otherwise
                        // 60.
                        sleepTimeCounter = fastCycle == true ? 10 : AUTO_PROCESS_HEARTBEAT;
                    }

                    // Sleeping in one-second steps lets a stop request be noticed within about a
                    // second.
                    for( int t = 0; t < sleepTimeCounter; t++ ) {
                        if( !stop ) {
                            sleep( 1000 );
                        }
                    }
                } catch( Throwable e ) {
                    // Any Throwable reaching here, including an interrupted sleep, ends the loop
                    // by setting stop.
                    if( !stop ) {
                        ServerUtilities.systemOut( "Timer bei Sleep unterbrochen", e, "" );
                    }
                    stop = true;
                }
            }
        }
    }

    /*************************************************************************************
     ********************************* INTERNAL CLASS **********************************
     ************************************************************************************/
    /**
     * Control structure for Timer life cycle. If the timer counter did not change within a cycle, the connected users
     * are checked by the error handler.
     */
    private class TimerControlStruktur implements Runnable {

        /**
         * The counter value this watchdog was created for; it stops watching once the timer moves
         * past it.
         */
        private int currentCountValue;

        /**
         * Created lazily on the first stalled check and reused while the stall lasts.
         */
        private AutoProcessErrorHandler errorHandler;

        private TimerControlStruktur( int currentCountValue ) {
            this.currentCountValue = currentCountValue;
            try {
                // The watchdog runs on its own thread, so a stalled timer cycle cannot block it.
                new Thread( this, "TimerControl" ).start();
            } catch( Exception er ) {
                HDLogger.error(new HelpDeskServerException(
                        er, HelpDeskErrorCodes.TIMER_THREAD_ERROR ) );
            }
        }

        @Override
        public void run() {
            // The watchdog runs until the timer advances past the counter value it was created
            // for, or until the timer is stopped.
            while( currentCountValue == counter && !stop ) {
                try {
                    boolean fastCycle = Boolean.valueOf(System.getProperty("debugFastCycle", "false"));
                    if (fastCycle == true) {
                        HDLogger.debug( "NOTE: DEBUG FAST CYCLE ACTIVATED. 10 SECONDS INSTEAD OF 60 PER CYCLE!" );
                    }
                    // Matches the timer's own cycle length: 10 seconds in fast-cycle debug mode,
                    // otherwise 60.
                    long singleCycleMillis = fastCycle ? 10000L
                                                       : ( AUTO_PROCESS_HEARTBEAT * 1000L );
                    Thread.sleep( singleCycleMillis );
                } catch( Exception er ) {
                    HDLogger.error(new HelpDeskServerException(
                            er, HelpDeskErrorCodes.TIMER_THREAD_ERROR ) );
                }
                // An unchanged counter after a full heartbeat means the timer cycle is stuck or
                // the database is unreachable; the check repeats each heartbeat until the counter
                // moves.
                if( currentCountValue == counter ) {
                    if( errorHandler == null ) {
                        errorHandler = new AutoProcessErrorHandler();
                    }
                    errorHandler.checkConnectedUsers( ServerUtilities.conti.getCurrentConnectedSessions() );
                }
            }
            // blockadeReversed is called only when a stall was seen, because only then was a
            // handler created.
            if( errorHandler != null ) {
                errorHandler.blockadeReversed();
            }
        }
    }

}
