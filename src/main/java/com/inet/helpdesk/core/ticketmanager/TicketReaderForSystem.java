package com.inet.helpdesk.core.ticketmanager;

import com.inet.helpdesk.core.ticketmanager.model.TicketVOSingle;

import java.util.List;

/**
 * A {@link TicketReader} that does not check the permissions of the current user, for the
 * server's own work.
 */
public interface TicketReaderForSystem extends TicketReader
{
    /**
     * @param ticketId the id of a ticket of a bundle
     * @param includeMaster whether the master of the bundle is part of the result
     * @return the tickets of the bundle of the ticket (slaves first in id order, then the master if asked for); empty if
     *         the ticket is in no bundle or unknown
     */
    List<TicketVOSingle> getTicketsInBundle( int ticketId, boolean includeMaster );
}
