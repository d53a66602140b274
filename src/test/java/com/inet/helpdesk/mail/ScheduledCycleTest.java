/*
 * Runs the scheduled cycle against its own mail fixture database, once started through the server
 * initializer and once by creating a Timer directly. A counting timeline handler is registered
 * with the plugin manager, so the test can see the periodic deadline, escalation and non-working
 * period checks being called. Tickets are detected by polling until exactly one row carries the
 * subject. The first test sets the plugin manager to running and the debugFastCycle property
 * before starting the initializer, and its finally block stops the cycle and resets the handler,
 * the state, the property and the temporary file.
 */
package com.inet.helpdesk.mail;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;

import com.inet.helpdesk.config.HDConfigKeys;
import com.inet.helpdesk.core.data.TempDirectory;
import com.inet.helpdesk.shared.model.ticket.TicketTimelineInformations;
import com.inet.helpdesk.core.ticketmanager.timeline.TimelineDataHandler;
import com.inet.plugin.ServerPluginManager;
import com.inet.plugin.ServerPluginManager.ServerPluginManagerState;

import srv.ServerInitializer;
import srv.automatic.Timer;

/**
 * The scheduled cycle as the server initializer starts it: it reads the mail accounts on its interval and runs the
 * periodic checks until it is stopped.
 */
class ScheduledCycleTest
{
    /**
     * Returns true only when exactly one ticket has the subject, so both no ticket and duplicate
     * tickets give false.
     */
    private static boolean ticketFor( MailFixture fixture, String subject ) throws Exception
    {
        try( Connection con = fixture.db.getFactory().getConnection(); Statement st = con.createStatement();
                        ResultSet rs = st.executeQuery( "SELECT COUNT(*) FROM tblAuftraege WHERE DerBetreff = '" + subject + "'" ) )
        {
            rs.next();
            return rs.getInt( 1 ) == 1;
        }
    }

    /**
     * Polls ticketFor until it holds, wrapping SQL exceptions in IllegalStateException because the
     * lambda can not throw checked exceptions.
     */
    private static boolean awaitTicket( MailFixture fixture, String subject ) throws InterruptedException
    {
        return MailFixture.await( () -> {
            try
            {
                return ticketFor( fixture, subject );
            }
            catch( Exception e )
            {
                throw new IllegalStateException( e );
            }
        } );
    }

    /** The deadline and escalation checks of the cycle, counted. */
    private static class CountingTimeline implements TimelineDataHandler
    {
        /**
         * Each call of three of the four methods adds one; getEscalationData returns null and is
         * not counted.
         */
        private final AtomicInteger checks = new AtomicInteger();

        @Override
        public TicketTimelineInformations getEscalationData( int ticketId )
        {
            return null;
        }

        @Override
        public void validateNonWorkingPeriods()
        {
            checks.incrementAndGet();
        }

        @Override
        public void checkDeadlineDataForExecutions( Connection con )
        {
            checks.incrementAndGet();
        }

        @Override
        public void checkEscalationDataForExecutions( Connection con )
        {
            checks.incrementAndGet();
        }
    }

    @Test
    void cycleReadsMailsOnItsIntervalAndRunsTheChecksUntilStopped() throws Exception
    {
        CountingTimeline timeline = new CountingTimeline();
        ServerPluginManager spm = ServerPluginManager.getInstance();
        // Set before the initializer starts and cleared in the finally block, so it does not
        // affect other tests.
        System.setProperty( "debugFastCycle", "true" );
        Path leftOver = TempDirectory.ATTACHMENTS_PUFFER.resolve( "left-over.tmp" );
        try( MailFixture fixture = new MailFixture( "hd_test_ml_cycle" ) )
        {
            spm.register( TimelineDataHandler.class, timeline );
            Files.createDirectories( leftOver.getParent() );
            Files.writeString( leftOver, "from a broken read" );
            // The modification time is set two days back, 2 * 24 * 60 * 60 * 1000 = 172,800,000
            // ms; the later check that the file is gone shows that the first cycle removes old
            // files from the attachment buffer.
            Files.setLastModifiedTime( leftOver, FileTime.fromMillis( System.currentTimeMillis() - 2 * 24 * 60 * 60 * 1000L ) );
            fixture.deliver( "someone@example.test", "First cycle", "Read in the first cycle.", "text/plain; charset=UTF-8" );

            // The initializer is started only after the plugin manager is in the running state;
            // the finally block sets it back to the initial state.
            spm.setState( ServerPluginManagerState.RUNNING );
            ServerInitializer.getInstance().start();
            assertTrue( MailFixture.await( ServerInitializer.getInstance()::isInitialized ), "the cycle does not start" );
            // The Timer thread is found among all live threads, so the test can check later that
            // interrupting execution has ended it.
            Timer timer = (Timer)Thread.getAllStackTraces().keySet().stream().filter( Timer.class::isInstance ).findFirst().get();

            assertTrue( awaitTicket( fixture, "First cycle" ) );
            // the periodic checks of the first cycle: the deadlines and escalations, the automatic process
            assertTrue( timeline.checks.get() >= 3 );
            assertFalse( Files.exists( leftOver ) );

            // the next cycle, 10 seconds later, reads the next mail
            fixture.deliver( "someone@example.test", "Next cycle", "Read in the next cycle.", "text/plain; charset=UTF-8" );
            assertTrue( awaitTicket( fixture, "Next cycle" ) );

            ServerInitializer.getInstance().interruptExecution();
            // Once interruptExecution returns, the timer thread must have ended and the
            // initializer must report that it is no longer initialized.
            assertFalse( timer.isAlive() );
            assertFalse( ServerInitializer.getInstance().isInitialized() );
        }
        finally
        {
            // Repeated in the finally block, so the cycle is stopped even when an assertion fails
            // before the end of the test.
            ServerInitializer.getInstance().interruptExecution();
            spm.unregister( TimelineDataHandler.class, timeline );
            spm.setState( ServerPluginManagerState.INIT );
            System.clearProperty( "debugFastCycle" );
            Files.deleteIfExists( leftOver );
        }
    }

    @Test
    void intervalOfZeroFallsBackAndMailsAreStillRead() throws Exception
    {
        CountingTimeline timeline = new CountingTimeline();
        ServerPluginManager.getInstance().register( TimelineDataHandler.class, timeline );
        try( MailFixture fixture = new MailFixture( "hd_test_ml_cycle0" ) )
        {
            // An interval of 0 is stored; the ticket still appearing shows that the Timer falls
            // back to another interval and keeps reading.
            fixture.config.put( HDConfigKeys.MAIL_TIMER, "0" );
            fixture.deliver( "someone@example.test", "Interval zero", "Read although the interval is 0.", "text/plain; charset=UTF-8" );
            // This Timer is created directly, without the initializer, and stopTimer in the
            // finally block stops it even when the ticket never appears.
            Timer timer = new Timer();
            try
            {
                assertTrue( awaitTicket( fixture, "Interval zero" ) );
            }
            finally
            {
                timer.stopTimer();
            }
        }
        finally
        {
            // The handler is unregistered in finally, so it does not go on counting the checks of
            // later tests.
            ServerPluginManager.getInstance().unregister( TimelineDataHandler.class, timeline );
        }
    }
}
