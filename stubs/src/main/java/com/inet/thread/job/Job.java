/*
 * Stand-in for the host framework's Job: a piece of work that the JobManager runs in the
 * background, with what the manager needs to know about it.
 */
package com.inet.thread.job;

import java.util.concurrent.Callable;

import com.inet.thread.RunnableSession;

/**
 * A job for the {@link com.inet.thread.job.manager.JobManager}.
 * @param <T> the type of the result
 */
public interface Job<T> extends Callable<T> {

    /**
     * @return the session the job runs in, null for none
     */
    RunnableSession getSession();

    /**
     * @return the estimated memory use as a relative weight
     */
    int estimatedMemory();

    /**
     * @return the memory the job needs in bytes
     */
    long memorySize();

    /**
     * @return the swap space the job needs in bytes
     */
    long swapSize();

    /**
     * Ends the job before it has finished. Called from another thread than the one running
     * {@link #call()}.
     * @param terminatedBy who ends it
     */
    void terminate( TerminatedBy terminatedBy );

    /**
     * @return the number of object handles the job may hold
     */
    long objectHandles();

    /**
     * @return the name of the job, shown to a user
     */
    String name();

    /**
     * @return the kind of the job, shown to a user
     */
    String jobType();
}
