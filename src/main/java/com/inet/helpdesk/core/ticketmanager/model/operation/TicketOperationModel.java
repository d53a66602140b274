package com.inet.helpdesk.core.ticketmanager.model.operation;

import java.util.Collection;

import javax.annotation.Nonnull;

/**
 * The tickets that one operation changes or creates, each as an {@link OperationChangedTicket}.
 */
public interface TicketOperationModel
{
    /**
     * Returns the change of a ticket in this model. A ticket that is not contained yet is added as a
     * new change.
     *
     * @param ticketId the ticket id
     * @return the change of the ticket
     */
    @Nonnull
    OperationChangedTicket getChangedTicket( int ticketId );

    /**
     * @return the changes of all tickets of this model
     */
    @Nonnull
    Collection<OperationChangedTicket> getChangedTickets();
}
