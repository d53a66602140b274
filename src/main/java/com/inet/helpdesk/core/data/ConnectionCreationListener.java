package com.inet.helpdesk.core.data;

/**
 * Told when the connection to the HelpDesk database has been created.
 */
@FunctionalInterface
public interface ConnectionCreationListener {

    /**
     * Called after the connection to the database has been created.
     */
    void connectionCreated();
}
