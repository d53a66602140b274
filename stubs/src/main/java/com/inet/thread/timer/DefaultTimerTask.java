/*
 * Stand-in for the host framework's DefaultTimerTask: a task for the DefaultTimer whose failures
 * are logged instead of ending the timer.
 */
package com.inet.thread.timer;

import com.inet.logging.LogManager;

/**
 * A task for the {@link DefaultTimer}.
 */
public abstract class DefaultTimerTask implements Runnable {

    /**
     * The work of the task.
     * @throws Throwable any failure; it is logged
     */
    public abstract void runImpl() throws Throwable;

    /**
     * Runs the task and logs a failure, so that a repeated task runs again next time.
     */
    @Override
    public final void run() {
        try {
            runImpl();
        } catch( Throwable th ) {
            LogManager.getApplicationLogger().error( th );
        }
    }
}
