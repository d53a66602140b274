package com.inet.helpdesk.core.ticketmanager.extension;

import com.inet.helpdesk.core.ticketmanager.ExtensionArguments;
import com.inet.helpdesk.core.ticketmanager.model.MutableTicketData;
import com.inet.helpdesk.core.ticketmanager.model.operation.OperationChangedTicket;

import javax.annotation.Nonnull;

/**
 * Takes part when fields of an existing ticket change: it may change the ticket further before it is written.
 * Registered in the {@link com.inet.plugin.ServerPluginManager}.
 */
public interface UpdateTicketDataExtension
{
    /**
     * Called after the new values were put into the change of the ticket and before it is written.
     *
     * @param ticket the change of the ticket
     * @param changedData the fields the caller changes
     * @param extensionArgs the arguments of the change
     */
    void ticketDataUpdated( @Nonnull OperationChangedTicket ticket, @Nonnull MutableTicketData changedData, @Nonnull ExtensionArguments extensionArgs );
}
