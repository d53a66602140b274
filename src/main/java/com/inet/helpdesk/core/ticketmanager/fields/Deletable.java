package com.inet.helpdesk.core.ticketmanager.fields;

/**
 * A lookup value that can be marked as deleted instead of being removed, so that tickets that
 * still refer to it keep their value.
 */
public interface Deletable
{
    /**
     * @return whether the value is marked as deleted
     */
    boolean isDeleted();
}
