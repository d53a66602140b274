package com.inet.helpdesk.core.data;

import com.inet.helpdesk.core.ticketmanager.model.events.domain.TicketEventListener;
import com.inet.plugin.ServerPluginManager;
import com.inet.usersandgroups.api.user.UserManager;

import srv.controller.TicketAccessController;

/**
 * The connector of the tickets for the server's older parts: it keeps what they hold of the tickets (the occupancy of
 * the tickets by the sessions of the desktop clients) in step with the changes the ticket manager makes.
 */
public interface TicketDataConnector
{
    /**
     * Which automatic mails a change of a ticket sends.
     */
    enum MailNotification
    {
        /** all mails the action sends */
        ALWAYS,
        /** the mails to the supporters, none to the end user */
        NO_MAILS_TO_ENDUSER,
        /** no mail */
        NEVER
    }

    /**
     * Sets the connector up with the other connectors of the server, when the plug-in registers them.
     *
     * @param serverDataConnector the connector of the server's database
     * @param serverValuesConnector the connector of the server's values
     * @param userDataConnector the connector of the users
     * @param connectionFactory the factory of the database connections
     */
    void setupOnRegister( ServerDataConnector serverDataConnector, ServerValuesConnector serverValuesConnector, UserDataConnector userDataConnector,
                          ConnectionFactory connectionFactory );

    /**
     * Starts the connector when the server starts, after it was set up.
     *
     * @param userManager the user manager of the server
     * @param accessController the occupancy of the tickets by the sessions
     * @param spm the plug-in manager
     */
    void init( UserManager userManager, TicketAccessController accessController, ServerPluginManager spm );

    /**
     * @return the listener through which the connector follows the changes of the tickets; to be registered as a
     *         {@link TicketEventListener}
     */
    TicketEventListener getTicketEventListener();
}
