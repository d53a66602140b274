package com.inet.helpdesk.core.ticketmanager.model;

import com.inet.helpdesk.core.ticketmanager.model.tickets.TicketAttribute;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Mutable attribute-to-value map for a ticket.
 */
public class MutableTicketAttributes
{
    private final Map<TicketAttribute<Object>, Object> map = new HashMap<>();

    /**
     * Puts a value after the attribute has checked it.
     *
     * @param <VALUE> the type of the value
     * @param attribute the attribute
     * @param value the value
     * @throws com.inet.usersandgroups.api.FieldValidationException if the attribute refuses the value
     */
    @SuppressWarnings( "unchecked" )
    public <VALUE> void put( TicketAttribute<VALUE> attribute, VALUE value )
    {
        attribute.validate( value );
        map.put( (TicketAttribute<Object>)attribute, value );
    }

    /**
     * Puts all entries of the other attributes into these, without checking and copying them
     * again; entries of the other replace entries of the same attribute.
     *
     * @param other the other attributes
     */
    public void putAll( MutableTicketAttributes other )
    {
        map.putAll( other.map );
    }

    /**
     * @param <VALUE> the type of the value
     * @param attribute the attribute
     * @return the value, null if there is none
     */
    @SuppressWarnings( "unchecked" )
    public <VALUE> VALUE get( TicketAttribute<VALUE> attribute )
    {
        return (VALUE)map.get( attribute );
    }

    /**
     * @param attribute the attribute
     * @return whether there is an entry for the attribute, possibly null
     */
    public boolean containsKey( TicketAttribute<?> attribute )
    {
        return map.containsKey( attribute );
    }

    /**
     * @param attribute the attribute to remove
     */
    public void remove( TicketAttribute<?> attribute )
    {
        map.remove( attribute );
    }

    /**
     * @return a snapshot of the attributes with an entry
     */
    public Set<TicketAttribute<Object>> getIncludedAttributes()
    {
        return new HashSet<>( map.keySet() );
    }

    /**
     * @return whether there is no entry
     */
    public boolean isEmpty()
    {
        return map.isEmpty();
    }

    /**
     * @return a copy whose values are copied by their attributes
     */
    public MutableTicketAttributes copy()
    {
        MutableTicketAttributes copy = new MutableTicketAttributes();
        for( Map.Entry<TicketAttribute<Object>, Object> entry : map.entrySet() )
        {
            Object value = entry.getValue();
            copy.map.put( entry.getKey(), value == null ? null : entry.getKey().copyValue( value ) );
        }
        return copy;
    }

    @Override
    public int hashCode()
    {
        return map.hashCode();
    }

    @Override
    public boolean equals( Object obj )
    {
        return obj instanceof MutableTicketAttributes && ( (MutableTicketAttributes)obj ).map.equals( map );
    }

    @Override
    public String toString()
    {
        return "TicketAttributes:[" + map + "]";
    }
}
