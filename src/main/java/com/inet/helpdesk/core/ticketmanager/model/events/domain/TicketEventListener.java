package com.inet.helpdesk.core.ticketmanager.model.events.domain;

import java.util.List;

/**
 * Told of the changes of tickets after they were written. Registered in the
 * {@link com.inet.plugin.ServerPluginManager}.
 */
public interface TicketEventListener
{
    /**
     * Called once per operation with all tickets it created, changed or deleted.
     *
     * @param changedTickets the changes, each with the ticket before and after
     */
    void ticketsChanged( List<ChangedTicketVO> changedTickets );
}
