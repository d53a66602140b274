/*
 * Stand-in for the host framework's shared timer; it hands on to a daemon java.util.Timer.
 */
package com.inet.thread.timer;

import java.util.Timer;

/**
 * The shared timer of the server.
 */
public class DefaultTimer {

    private static final DefaultTimer INSTANCE = new DefaultTimer();

    private final Timer               timer    = new Timer( "DefaultTimer", true );

    /**
     * @return the instance
     */
    public static DefaultTimer getInstance() {
        return INSTANCE;
    }

    /**
     * Runs a task repeatedly.
     * @param task the task
     * @param delay the milliseconds before the first run
     * @param period the milliseconds between the starts of two runs
     */
    public void scheduleAtFixedRate( DefaultTimerTask task, long delay, long period ) {
        timer.scheduleAtFixedRate( task, delay, period );
    }
}
