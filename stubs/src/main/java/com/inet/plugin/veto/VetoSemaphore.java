/*
 * Stand-in for the host framework's VetoSemaphore: the veto a veto power raises against an action,
 * with the reason; the action waits until no veto power raises one any more.
 */
package com.inet.plugin.veto;

/**
 * A raised veto.
 */
public class VetoSemaphore {

    private final String reason;

    /**
     * @param reason why the action has to wait
     */
    public VetoSemaphore( String reason ) {
        this.reason = reason;
    }

    /**
     * @return why the action has to wait
     */
    public String getReason() {
        return reason;
    }

    /**
     * @return the reason
     */
    @Override
    public String toString() {
        return reason;
    }
}
