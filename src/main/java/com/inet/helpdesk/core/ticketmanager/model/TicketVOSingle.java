/*
 * Keeps one ticket's id, attributes and fields, each held in its own copy taken by the private
 * constructor through the copy methods of the two maps. Each read hands out a further copy made by
 * the key's copyValue, so changing a returned value leaves the stored one as it was. Equality
 * compares the id and both maps, while the hash uses the id alone.
 */
package com.inet.helpdesk.core.ticketmanager.model;

import com.inet.helpdesk.core.ticketmanager.model.tickets.TicketAttribute;
import com.inet.helpdesk.core.ticketmanager.model.tickets.TicketField;

import java.util.Set;

import javax.annotation.Nonnull;

/**
 * A ticket with its own loaded attributes and fields. The values are copied when the ticket is
 * created and when they are read, so the ticket can not be changed.
 */
public class TicketVOSingle extends TicketVO
{
    private final int                     id;

    private final MutableTicketAttributes attributes;

    private final MutableTicketData       data;

    private TicketVOSingle( int id, MutableTicketAttributes attributes, MutableTicketData data )
    {
        this.id = id;
        // Copying here means later changes to the caller's attributes after create do not reach
        // this ticket.
        this.attributes = attributes.copy();
        this.data = data.copy();
    }

    /**
     * @param id the ticket id
     * @param attributes the loaded attributes
     * @param data the loaded fields
     * @return the ticket
     */
    public static TicketVOSingle create( int id, @Nonnull MutableTicketAttributes attributes, @Nonnull MutableTicketData data )
    {
        return new TicketVOSingle( id, attributes, data );
    }

    @Override
    public <VALUE> VALUE getAttribute( TicketAttribute<VALUE> key )
    {
        VALUE value = attributes.get( key );
        // A stored null and a missing entry both give null here without calling copyValue; only
        // hasAttributeKey tells them apart.
        return value == null ? null : key.copyValue( value );
    }

    @Override
    public <VALUE> boolean hasAttributeKey( TicketAttribute<VALUE> key )
    {
        return attributes.containsKey( key );
    }

    @Override
    public Set<TicketAttribute<Object>> getIncludedAttributes()
    {
        // MutableTicketAttributes returns a new set, so callers may change it freely.
        return attributes.getIncludedAttributes();
    }

    @Override
    public <VALUE> VALUE getValue( TicketField<VALUE> key )
    {
        VALUE value = data.get( key );
        return value == null ? null : key.copyValue( value );
    }

    @Override
    public <VALUE> boolean hasFieldKey( TicketField<VALUE> key )
    {
        return data.containsKey( key );
    }

    @Override
    public Set<TicketField<Object>> getIncludedFields()
    {
        return data.getIncludedFields();
    }

    @Override
    public int getID()
    {
        return id;
    }

    @Override
    public int hashCode()
    {
        // Tickets that are equal share an id, so hashing only the id stays consistent with equals.
        return id;
    }

    @Override
    public boolean equals( Object obj )
    {
        if( !( obj instanceof TicketVOSingle ) )
        {
            return false;
        }
        TicketVOSingle other = (TicketVOSingle)obj;
        // Two tickets with id 5 but different loaded values are not equal.
        return id == other.id && attributes.equals( other.attributes ) && data.equals( other.data );
    }

    @Override
    public String toString()
    {
        return "Ticket " + id + " " + attributes + " " + data;
    }
}
