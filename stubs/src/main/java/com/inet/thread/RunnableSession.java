/*
 * Stand-in for the host framework's RunnableSession: the context (user and client locale) in which
 * a job runs.
 */
package com.inet.thread;

import java.util.concurrent.Callable;

/**
 * The context a job runs in.
 */
public interface RunnableSession {

    /**
     * Runs code in this session's context.
     * @param <T> the type of the result
     * @param code the code
     * @return the result of the code
     * @throws Exception what the code throws
     */
    <T> T call( Callable<T> code ) throws Exception;
}
