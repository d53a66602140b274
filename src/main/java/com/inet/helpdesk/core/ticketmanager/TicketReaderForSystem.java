package com.inet.helpdesk.core.ticketmanager;

/**
 * A {@link TicketReader} that does not check the permissions of the current user, for the
 * server's own work.
 */
public interface TicketReaderForSystem extends TicketReader
{
}
