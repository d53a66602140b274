/*
 * Stand-in for the host framework's JobManager: runs jobs in the background on a thread pool,
 * lists the running ones and terminates one on request.
 */
package com.inet.thread.job.manager;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import com.inet.id.GUID;
import com.inet.thread.RunnableSession;
import com.inet.thread.job.Job;
import com.inet.thread.job.TerminatedBy;

/**
 * Runs jobs in the background.
 */
public class JobManager {

    private static final JobManager      INSTANCE = new JobManager();

    private final ExecutorService        executor;

    private final Map<GUID, RunningJob> running  = new ConcurrentHashMap<>();

    private JobManager() {
        AtomicInteger count = new AtomicInteger();
        executor = Executors.newCachedThreadPool( r -> {
            Thread thread = new Thread( r, "Job-" + count.incrementAndGet() );
            thread.setDaemon( true );
            return thread;
        } );
    }

    /**
     * @return the job manager
     */
    public static JobManager instance() {
        return INSTANCE;
    }

    /**
     * Starts a job in the background, in its session if it has one.
     * @param <T> the type of the result
     * @param job the job
     * @return the id of the job and the future of its result
     */
    public <T> JobSubmitData<T> submitManagedJob( Job<T> job ) {
        GUID uuid = GUID.generateNew();
        CompletableFuture<T> future = new CompletableFuture<>();
        RunningJob entry = new RunningJob( uuid, job );
        running.put( uuid, entry );
        executor.execute( () -> {
            entry.thread = Thread.currentThread();
            T result = null;
            Throwable error = null;
            try {
                RunnableSession session = job.getSession();
                result = session == null ? job.call() : session.call( job );
            } catch( Throwable th ) {
                error = th;
            } finally {
                entry.thread = null;
                running.remove( uuid );
                Thread.interrupted(); // a termination's interrupt must not reach the next job of this thread
            }
            if( error == null ) {
                future.complete( result );
            } else {
                future.completeExceptionally( error );
            }
        } );
        return new JobSubmitData<>( uuid, future );
    }

    /**
     * @return the jobs that run now
     */
    public List<JobInformation> informationAboutJobs() {
        List<JobInformation> list = new ArrayList<>();
        for( RunningJob entry : running.values() ) {
            list.add( new JobInformation( entry.uuid, JobStore.get( entry.job ).getProgress() ) );
        }
        return list;
    }

    /**
     * Terminates a running job: calls its {@link Job#terminate(TerminatedBy)} and interrupts its
     * thread if it still runs afterwards.
     * @param uuid the id of the job
     * @return false if no job with that id runs
     */
    public boolean terminateJob( GUID uuid ) {
        RunningJob entry = running.get( uuid );
        if( entry == null ) {
            return false;
        }
        entry.job.terminate( TerminatedBy.USER );
        Thread thread = entry.thread;
        if( thread != null ) {
            thread.interrupt();
        }
        return true;
    }

    private static class RunningJob {

        private final GUID      uuid;

        private final Job<?>    job;

        private volatile Thread thread;

        private RunningJob( GUID uuid, Job<?> job ) {
            this.uuid = uuid;
            this.job = job;
        }
    }

    /**
     * The id of a submitted job and the future of its result.
     * @param <T> the type of the result
     */
    public static class JobSubmitData<T> {

        private final GUID                 uuid;

        private final CompletableFuture<T> future;

        JobSubmitData( GUID uuid, CompletableFuture<T> future ) {
            this.uuid = uuid;
            this.future = future;
        }

        /**
         * @return the id of the job
         */
        public GUID getUuid() {
            return uuid;
        }

        /**
         * @return the future that completes when the job has ended
         */
        public CompletableFuture<T> getFuture() {
            return future;
        }
    }

    /**
     * What is known about a running job.
     */
    public static class JobInformation {

        private final GUID   uuid;

        private final int    progress;

        JobInformation( GUID uuid, int progress ) {
            this.uuid = uuid;
            this.progress = progress;
        }

        /**
         * @return the id of the job
         */
        public GUID getUuid() {
            return uuid;
        }

        /**
         * @return the progress in percent
         */
        public int getProgress() {
            return progress;
        }
    }
}
