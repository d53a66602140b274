package com.inet.helpdesk.core.ticketmanager;

import com.inet.id.GUID;

/**
 * Maintenance work of the ticket manager on all tickets.
 */
public interface TicketManagerMaintenance
{
    /**
     * Removes the references to a user account from all tickets and steps, before the account is deleted: the tickets
     * it owns, last edited or last changed and the steps it wrote keep no link to it.
     *
     * @param userAccountID the id of the account
     */
    void removeReferencesToUserAccountFromAllTicketsAndReaSteps( GUID userAccountID );
}
