package com.inet.helpdesk.ticketmanager.internal;

import com.inet.helpdesk.core.ticketmanager.TicketManipulatorBackdoor.IDGeneratorBackdoor;
import com.inet.helpdesk.core.ticketmanager.model.operation.OperationChangedTicket;
import com.inet.helpdesk.core.ticketmanager.model.operation.TicketOperationModel;
import com.inet.helpdesk.ticketmanager.TicketReaderImpl;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The tickets one operation changes or creates, in the order they joined it.
 */
public class TicketOperationModelImpl implements TicketOperationModel
{
    private final Map<Integer, OperationChangedTicketImpl> tickets = new LinkedHashMap<>();

    private final TicketReaderImpl                         reader;

    private final IDGeneratorBackdoor                      idGenerator;

    /**
     * @param reader the reader of the stored tickets
     * @param idGenerator the generator of the ids of new steps and tickets
     */
    public TicketOperationModelImpl( TicketReaderImpl reader, IDGeneratorBackdoor idGenerator )
    {
        this.reader = reader;
        this.idGenerator = idGenerator;
    }

    @Override
    public OperationChangedTicketImpl getChangedTicket( int ticketId )
    {
        return tickets.computeIfAbsent( Integer.valueOf( ticketId ),
                                        id -> new OperationChangedTicketImpl( this, id.intValue(), reader.getTicket( id.intValue() ), idGenerator ) );
    }

    /**
     * Adds a ticket that the operation creates.
     *
     * @return the change of the new ticket, with a new id
     */
    public OperationChangedTicketImpl addNewTicket()
    {
        int id = idGenerator.generateNewTicketID();
        OperationChangedTicketImpl ticket = new OperationChangedTicketImpl( this, id, null, idGenerator );
        tickets.put( Integer.valueOf( id ), ticket );
        return ticket;
    }

    @Override
    public Collection<OperationChangedTicket> getChangedTickets()
    {
        return new ArrayList<>( tickets.values() );
    }

    /**
     * @return the changes of the tickets with their own type
     */
    public Collection<OperationChangedTicketImpl> getChangedTicketImpls()
    {
        return new ArrayList<>( tickets.values() );
    }
}
