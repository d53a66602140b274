package com.inet.helpdesk.core.ticketmanager.model;

import com.inet.helpdesk.core.ticketmanager.model.tickets.TicketAttribute;
import com.inet.helpdesk.core.ticketmanager.model.tickets.TicketField;

import java.util.HashSet;
import java.util.Set;

import javax.annotation.Nonnull;

/**
 * A slave ticket of a bundle as an end user sees it: each attribute and field is read from the
 * ticket that {@link TicketAttribute#getValueSourceForSlaveTicketForEnduser} and
 * {@link TicketField#getValueSourceForSlaveTicketForEnduser} name, the master or the slave.
 */
public class TicketVOSlaveForEnduser extends TicketVO
{
    private final TicketVOSingle slave;

    private final TicketVOSingle master;

    private TicketVOSlaveForEnduser( TicketVOSingle slave, TicketVOSingle master )
    {
        this.slave = slave;
        this.master = master;
    }

    /**
     * @param slave the slave ticket
     * @param master the master of its bundle
     * @return the slave as the end user sees it
     */
    public static TicketVOSlaveForEnduser create( @Nonnull TicketVOSingle slave, @Nonnull TicketVOSingle master )
    {
        return new TicketVOSlaveForEnduser( slave, master );
    }

    @Override
    public <VALUE> VALUE getAttribute( TicketAttribute<VALUE> key )
    {
        return key.getValueSourceForSlaveTicketForEnduser( master, slave ).getAttribute( key );
    }

    @Override
    public <VALUE> boolean hasAttributeKey( TicketAttribute<VALUE> key )
    {
        return key.getValueSourceForSlaveTicketForEnduser( master, slave ).hasAttributeKey( key );
    }

    @Override
    public Set<TicketAttribute<Object>> getIncludedAttributes()
    {
        Set<TicketAttribute<Object>> all = new HashSet<>( slave.getIncludedAttributes() );
        all.addAll( master.getIncludedAttributes() );
        all.removeIf( attribute -> !hasAttributeKey( attribute ) );
        return all;
    }

    @Override
    public <VALUE> VALUE getValue( TicketField<VALUE> key )
    {
        return key.getValueSourceForSlaveTicketForEnduser( master, slave ).getValue( key );
    }

    @Override
    public <VALUE> boolean hasFieldKey( TicketField<VALUE> key )
    {
        return key.getValueSourceForSlaveTicketForEnduser( master, slave ).hasFieldKey( key );
    }

    @Override
    public Set<TicketField<Object>> getIncludedFields()
    {
        Set<TicketField<Object>> all = new HashSet<>( slave.getIncludedFields() );
        all.addAll( master.getIncludedFields() );
        all.removeIf( field -> !hasFieldKey( field ) );
        return all;
    }

    @Override
    public int getID()
    {
        return slave.getID();
    }
}
