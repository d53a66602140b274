package srv;

import com.inet.helpdesk.core.HDLogger;

import java.lang.management.ManagementFactory;
import java.lang.management.ThreadInfo;

/**
 * Writes a dump of all threads of the server to the log, to find out what a hanging task waits for.
 */
public class WriteThreadDump
{
    /**
     * Writes the dump: each thread with its state, the lock it waits for and its stack, with the monitors and locks it
     * holds.
     */
    public WriteThreadDump()
    {
        StringBuilder dump = new StringBuilder( "Thread dump:\n" );
        for( ThreadInfo info : ManagementFactory.getThreadMXBean().dumpAllThreads( true, true ) )
        {
            dump.append( '"' ).append( info.getThreadName() ).append( "\" id=" ).append( info.getThreadId() ).append( ' ' ).append( info.getThreadState() );
            if( info.getLockName() != null )
            {
                dump.append( " on " ).append( info.getLockName() );
            }
            if( info.getLockOwnerName() != null )
            {
                dump.append( " owned by \"" ).append( info.getLockOwnerName() ).append( '"' );
            }
            dump.append( '\n' );
            for( StackTraceElement element : info.getStackTrace() )
            {
                dump.append( "\tat " ).append( element ).append( '\n' );
            }
            for( java.lang.management.MonitorInfo monitor : info.getLockedMonitors() )
            {
                dump.append( "\t- locked " ).append( monitor ).append( '\n' );
            }
            for( java.lang.management.LockInfo lock : info.getLockedSynchronizers() )
            {
                dump.append( "\t- holds " ).append( lock ).append( '\n' );
            }
            dump.append( '\n' );
        }
        HDLogger.error( dump.toString() );
    }
}
