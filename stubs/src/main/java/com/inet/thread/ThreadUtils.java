/*
 * Stand-in for the host framework's ThreadUtils: helpers for the server's own threads.
 */
package com.inet.thread;

/**
 * Helpers for threads.
 */
public class ThreadUtils {

    /**
     * Stops a thread: interrupts it and waits up to a second for it to end.
     * @param thread the thread, may be null
     * @return true if the thread has ended
     */
    public static boolean stopThread( Thread thread ) {
        if( thread == null || !thread.isAlive() ) {
            return true;
        }
        thread.interrupt();
        if( thread != Thread.currentThread() ) {
            try {
                thread.join( 1000 );
            } catch( InterruptedException e ) {
                Thread.currentThread().interrupt();
            }
        }
        return !thread.isAlive();
    }
}
