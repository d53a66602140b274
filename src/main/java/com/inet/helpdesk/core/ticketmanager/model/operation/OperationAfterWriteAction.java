package com.inet.helpdesk.core.ticketmanager.model.operation;

/**
 * Work that an operation leaves to be done after its changes were written to the database.
 */
@FunctionalInterface
public interface OperationAfterWriteAction
{
    /**
     * Does the work; called once after the changes were written.
     */
    void execute();
}
