package com.inet.helpdesk.core.ticketmanager.extension;

import com.inet.helpdesk.core.ticketmanager.ExtensionArguments;
import com.inet.helpdesk.core.ticketmanager.model.operation.OperationChangedTicket;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Takes part in the creation of tickets: it may change a new ticket and its first step before they are written.
 * Registered in the {@link com.inet.plugin.ServerPluginManager}.
 */
public interface CreateTicketExtensionFactory
{
    /**
     * @param newTicket the new ticket, with its first step added
     * @param extensionArgs the arguments of the creation
     * @return the extension to run on the new ticket, null if there is nothing to do
     */
    @Nullable
    CreateTicketExtension createIfApplicable( @Nonnull OperationChangedTicket newTicket, @Nonnull ExtensionArguments extensionArgs );

    /**
     * The part an extension takes in the creation of one ticket.
     */
    @FunctionalInterface
    interface CreateTicketExtension
    {
        /**
         * Changes the new ticket before it is written.
         *
         * @param newTicket the new ticket
         * @param operations the operations the extension may use
         */
        void extendTicketCreation( @Nonnull OperationChangedTicket newTicket, @Nonnull TicketSubOperations operations );
    }
}
