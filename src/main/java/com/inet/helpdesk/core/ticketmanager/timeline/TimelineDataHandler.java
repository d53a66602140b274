package com.inet.helpdesk.core.ticketmanager.timeline;

import com.inet.helpdesk.shared.model.ticket.TicketTimelineInformations;

import java.sql.Connection;

import javax.annotation.Nullable;

/**
 * Keeps the deadlines and escalations of the tickets and runs them when they are due.
 */
public interface TimelineDataHandler
{
    /**
     * @param ticketId the ticket id
     * @return the escalation data of the ticket, null if it does not escalate
     */
    @Nullable
    TicketTimelineInformations getEscalationData( int ticketId );

    /**
     * Drops the non-working periods that have ended.
     */
    void validateNonWorkingPeriods();

    /**
     * Runs the actions of the deadlines that are due.
     *
     * @param con the connection to work on
     */
    void checkDeadlineDataForExecutions( Connection con );

    /**
     * Runs the actions of the escalations that are due.
     *
     * @param con the connection to work on
     */
    void checkEscalationDataForExecutions( Connection con );
}
