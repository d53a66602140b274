/*
 * Stand-in for the host framework's TerminatedBy: who ended a job before it finished.
 */
package com.inet.thread.job;

/**
 * Who ended a job before it finished.
 */
public enum TerminatedBy {
    /** a call of JobManager.terminateJob, by a user or a component of the server */
    USER
}
