package com.inet.helpdesk.core.ticketmanager;

/**
 * Creates the parts of the ticket manager; the plug-in registers one in the
 * {@link com.inet.plugin.ServerPluginManager}, and {@link TicketManager} hands its parts out.
 */
public interface TicketManagerFactory
{
    /**
     * @return the reader that checks the permissions of the current user
     */
    TicketReader getReader();

    /**
     * @return the reader that does not check permissions, for the server's own work
     */
    TicketReaderForSystem getReaderForSystem();

    /**
     * @return the checker of the actions
     */
    TicketActionChecker getTicketActionChecker();

    /**
     * @return the checker of the permissions on tickets
     */
    TicketPermissionChecker getTicketPermissionChecker();

    /**
     * @return the manipulator that creates tickets and applies actions as the current user
     */
    TicketManipulator getManipulator();

    /**
     * @return the maintenance work on all tickets
     */
    TicketManagerMaintenance getMaintenance();

    /**
     * @return the veto of the ticket manager against actions that must wait while tickets are being written
     */
    TicketManagerVetoPower getVetoPower();
}
