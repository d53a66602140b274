package com.inet.helpdesk.shared.model.ticket;

/**
 * The timeline of a ticket: when its next deadline or escalation is due.
 */
public class TicketTimelineInformations
{
    private final int  ticketId;

    private final long targetTime;

    /**
     * @param ticketId the ticket id
     * @param targetTime the point in time in milliseconds at which the ticket is due
     */
    public TicketTimelineInformations( int ticketId, long targetTime )
    {
        this.ticketId = ticketId;
        this.targetTime = targetTime;
    }

    /**
     * @return the ticket id
     */
    public int getTicketId()
    {
        return ticketId;
    }

    /**
     * @return the point in time in milliseconds at which the ticket is due
     */
    public long getTargetTime()
    {
        return targetTime;
    }
}
