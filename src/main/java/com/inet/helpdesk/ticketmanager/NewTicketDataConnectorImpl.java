package com.inet.helpdesk.ticketmanager;

import com.inet.helpdesk.core.data.ConnectionFactory;
import com.inet.helpdesk.core.data.ServerDataConnector;
import com.inet.helpdesk.core.data.ServerValuesConnector;
import com.inet.helpdesk.core.data.TicketDataConnector;
import com.inet.helpdesk.core.data.UserDataConnector;
import com.inet.helpdesk.core.ticketmanager.model.events.domain.ChangedTicketVO;
import com.inet.helpdesk.core.ticketmanager.model.events.domain.TicketEventListener;
import com.inet.plugin.ServerPluginManager;
import com.inet.usersandgroups.api.user.UserManager;

import java.util.List;

import srv.controller.TicketAccessController;

/**
 * The ticket data connector over the ticket manager. It is created empty when the plug-in registers its parts, set up
 * with the server data connector ({@link #setupOnRegister}) and started with the occupancy of the tickets
 * ({@link #init}); from then on its listener keeps the occupancy in step with each change of a ticket
 * ({@link TicketAccessController#ticketChanged(ChangedTicketVO)}) while the server's database is reached.
 */
public class NewTicketDataConnectorImpl implements TicketDataConnector
{
    private volatile ServerDataConnector    serverDataConnector;

    private volatile TicketAccessController accessController;

    private final TicketEventListener       listener = this::ticketsChanged;

    /**
     * {@inheritDoc} Of the connectors, this one works with the server data connector: it follows the changes only
     * while that one has reached the database.
     */
    @Override
    public void setupOnRegister( ServerDataConnector serverDataConnector, ServerValuesConnector serverValuesConnector, UserDataConnector userDataConnector,
                                 ConnectionFactory connectionFactory )
    {
        if( serverDataConnector == null )
        {
            throw new IllegalArgumentException( "serverDataConnector must not be null" );
        }
        this.serverDataConnector = serverDataConnector;
    }

    /**
     * {@inheritDoc} The connector keeps the occupancy of the access controller in step from now on.
     *
     * @throws IllegalStateException if the connector was not set up
     */
    @Override
    public void init( UserManager userManager, TicketAccessController accessController, ServerPluginManager spm )
    {
        if( serverDataConnector == null )
        {
            throw new IllegalStateException( "The ticket data connector was not set up" );
        }
        this.accessController = accessController;
    }

    @Override
    public TicketEventListener getTicketEventListener()
    {
        return listener;
    }

    private void ticketsChanged( List<ChangedTicketVO> changedTickets )
    {
        TicketAccessController controller = accessController;
        ServerDataConnector serverData = serverDataConnector;
        if( controller == null || serverData == null || !serverData.isInitialized() )
        {
            return;
        }
        changedTickets.forEach( controller::ticketChanged );
    }
}
