package com.inet.helpdesk.shared.model;

/**
 * The ranges of the ticket status ids: a status from 0 to 299 is open, from 300 to 399 closed and
 * from 400 on deleted. A negative id is no status of a ticket (an action with a negative status id
 * keeps the status of the ticket).
 */
public class Status
{
    /** The least id of an open status. */
    public static final int OPEN_MIN    = 0;

    /** The least id of a closed status. */
    public static final int CLOSED_MIN  = 300;

    /** The least id of a deleted status. */
    public static final int DELETED_MIN = 400;

    /**
     * @param statusId the status id
     * @return whether the status is open
     */
    public static boolean isOpenStatus( int statusId )
    {
        return statusId >= OPEN_MIN && statusId < CLOSED_MIN;
    }

    /**
     * @param statusId the status id
     * @return whether the status is closed
     */
    public static boolean isClosedStatus( int statusId )
    {
        return statusId >= CLOSED_MIN && statusId < DELETED_MIN;
    }

    /**
     * @param statusId the status id
     * @return whether the status is deleted
     */
    public static boolean isDeletedStatus( int statusId )
    {
        return statusId >= DELETED_MIN;
    }

    /**
     * @param statusId the status id
     * @return whether the status is closed or deleted
     */
    public static boolean isClosedOrDeletedStatus( int statusId )
    {
        return statusId >= CLOSED_MIN;
    }
}
