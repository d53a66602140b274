package com.inet.helpdesk.core.ticketmanager;

import com.inet.plugin.ServerPluginManager;

/**
 * The entry to the ticket manager: it hands out the parts of the registered
 * {@link TicketManagerFactory}.
 */
public class TicketManager
{
    private static TicketManagerFactory getFactory()
    {
        return ServerPluginManager.getInstance().getSingleInstance( TicketManagerFactory.class );
    }

    /**
     * @return the reader that checks the permissions of the current user
     */
    public static TicketReader getReader()
    {
        return getFactory().getReader();
    }

    /**
     * @return the reader that does not check permissions, for the server's own work
     */
    public static TicketReaderForSystem getReaderForSystem()
    {
        return getFactory().getReaderForSystem();
    }

    /**
     * @return the checker of the actions
     */
    public static TicketActionChecker getTicketActionChecker()
    {
        return getFactory().getTicketActionChecker();
    }

    /**
     * @return the checker of the permissions on tickets
     */
    public static TicketPermissionChecker getTicketPermissionChecker()
    {
        return getFactory().getTicketPermissionChecker();
    }

    /**
     * @return the manipulator that creates tickets and applies actions as the current user
     */
    public static TicketManipulator getManipulator()
    {
        return getFactory().getManipulator();
    }

    /**
     * @return the maintenance work on all tickets
     */
    public static TicketManagerMaintenance getMaintenance()
    {
        return getFactory().getMaintenance();
    }

    /**
     * @return the veto of the ticket manager against actions that must wait while tickets are being written
     */
    public static TicketManagerVetoPower getVetoPower()
    {
        return getFactory().getVetoPower();
    }
}
