/*
 * Stand-in for the host framework's DefaultTimer: the server's shared timer for delayed and
 * repeated tasks, on a ScheduledExecutorService.
 */
package com.inet.thread.timer;

import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The shared timer.
 */
public class DefaultTimer {

    private static final DefaultTimer      INSTANCE = new DefaultTimer();

    private final ScheduledExecutorService executor;

    private DefaultTimer() {
        AtomicInteger count = new AtomicInteger();
        ScheduledThreadPoolExecutor pool = new ScheduledThreadPoolExecutor( 2, r -> {
            Thread thread = new Thread( r, "DefaultTimer-" + count.incrementAndGet() );
            thread.setDaemon( true );
            return thread;
        } );
        pool.setRemoveOnCancelPolicy( true );
        executor = pool;
    }

    /**
     * @return the shared timer
     */
    public static DefaultTimer getInstance() {
        return INSTANCE;
    }

    /**
     * Runs a task once after a delay.
     * @param task the task
     * @param delay the delay in milliseconds
     * @return the scheduled run, to cancel it
     */
    public ScheduledFuture<?> schedule( DefaultTimerTask task, long delay ) {
        return executor.schedule( task, Math.max( 0, delay ), TimeUnit.MILLISECONDS );
    }

    /**
     * Runs a task repeatedly at a fixed rate.
     * @param task the task
     * @param delay the delay before the first run in milliseconds
     * @param period the time between the starts of two runs in milliseconds
     * @return the scheduled runs, to cancel them
     */
    public ScheduledFuture<?> scheduleAtFixedRate( DefaultTimerTask task, long delay, long period ) {
        return executor.scheduleAtFixedRate( task, Math.max( 0, delay ), period, TimeUnit.MILLISECONDS );
    }
}
