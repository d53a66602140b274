/*
 * Stand-in for the host framework's timer task: a task whose errors are logged instead of ending
 * the timer.
 */
package com.inet.thread.timer;

import java.util.TimerTask;

import com.inet.logging.LogManager;

/**
 * A task for the {@link DefaultTimer}.
 */
public abstract class DefaultTimerTask extends TimerTask {

    @Override
    public final void run() {
        try {
            runImpl();
        } catch( Throwable th ) {
            LogManager.getLogger( "Timer" ).error( th );
        }
    }

    /**
     * The work of the task.
     * @throws Throwable any error, it is logged
     */
    public abstract void runImpl() throws Throwable;
}
