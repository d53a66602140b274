package com.inet.helpdesk.core.ticketmanager.model;

import com.inet.helpdesk.core.ticketmanager.model.reasteps.ReaStepAttribute;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Mutable attribute-to-value map for a rea step.
 */
public class MutableReaStepAttributes
{
    private final Map<ReaStepAttribute<Object>, Object> map = new HashMap<>();

    /**
     * Puts a value after the attribute has checked it.
     *
     * @param <VALUE> the type of the value
     * @param attribute the attribute
     * @param value the value
     * @throws com.inet.usersandgroups.api.FieldValidationException if the attribute refuses the value
     */
    @SuppressWarnings( "unchecked" )
    public <VALUE> void put( ReaStepAttribute<VALUE> attribute, VALUE value )
    {
        attribute.validate( value );
        map.put( (ReaStepAttribute<Object>)attribute, value );
    }

    /**
     * @param <VALUE> the type of the value
     * @param attribute the attribute
     * @return the value, null if there is none
     */
    @SuppressWarnings( "unchecked" )
    public <VALUE> VALUE get( ReaStepAttribute<VALUE> attribute )
    {
        return (VALUE)map.get( attribute );
    }

    /**
     * @return a snapshot of the attributes with an entry
     */
    public Set<ReaStepAttribute<Object>> getIncludedAttributes()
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
    public MutableReaStepAttributes copy()
    {
        MutableReaStepAttributes copy = new MutableReaStepAttributes();
        for( Map.Entry<ReaStepAttribute<Object>, Object> entry : map.entrySet() )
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
        return obj instanceof MutableReaStepAttributes && ( (MutableReaStepAttributes)obj ).map.equals( map );
    }
}
