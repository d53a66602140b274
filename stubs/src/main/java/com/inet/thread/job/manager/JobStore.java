/*
 * Stand-in for the host framework's JobStore: what the server keeps about a job while it runs, its
 * progress among it.
 */
package com.inet.thread.job.manager;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

import com.inet.thread.job.Job;

/**
 * The data kept about one job.
 */
public class JobStore {

    private static final Map<Job<?>, JobStore> STORES = Collections.synchronizedMap( new WeakHashMap<>() );

    private volatile int                       progress;

    private final JobProgressUpdater           progressUpdater = percent -> progress = Math.max( 0, Math.min( 100, percent ) );

    /**
     * Returns the store of a job, created on first use.
     * @param job the job
     * @return the store
     */
    public static JobStore get( Job<?> job ) {
        return STORES.computeIfAbsent( job, j -> new JobStore() );
    }

    /**
     * @return what the job reports its progress to
     */
    public JobProgressUpdater getJobProgressUpdater() {
        return progressUpdater;
    }

    /**
     * @return the last reported progress in percent, 0 to 100
     */
    public int getProgress() {
        return progress;
    }

    /**
     * Takes the progress of a job.
     */
    public interface JobProgressUpdater {

        /**
         * @param percent the progress in percent; values outside 0 to 100 are cut to that range
         */
        void updateProgress( int percent );
    }
}
