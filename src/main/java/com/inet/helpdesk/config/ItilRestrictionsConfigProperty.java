/*
 * Turns a JSON string that maps user-group types to GUID sets into a config property. The
 * constructor parses the value through getValue, wraps the map with TargetValue.getValue, and
 * serializes the result back to JSON as the property's value.
 */
package com.inet.helpdesk.config;

import com.inet.config.structure.model.ConfigProperty;
import com.inet.id.GUID;
import com.inet.lib.json.Json;
import com.inet.lib.json.JsonParameterizedType;
import com.inet.usersandgroups.api.ui.Type;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Stores values for ITIL restrictions.
 */
public class ItilRestrictionsConfigProperty extends ConfigProperty
{
    public ItilRestrictionsConfigProperty( int sortid, String key, String label, Object value )
    {
        // The value argument has to be a String or null, or the cast throws ClassCastException
        // before the superclass is built.
        super( sortid, key, "ItilRestriction", null, new Json().toJson( getValue( (String)value ) ), null,
               null );
    }

    public static TargetValue getValue( String value )
    {
        Map<Type, Set<GUID>> receivers = new HashMap<>();
        // Null or empty input keeps the empty map, so TargetValue.getValue always receives a
        // non-null map.
        if( value != null && !value.isEmpty() )
        {
            // The nested parameterized type describes Map<Type, Set<GUID>>, so keys are built as
            // Type and set elements as GUID.
            receivers = (Map<Type, Set<GUID>>)new Json().fromJson( value, new JsonParameterizedType( Map.class, new java.lang.reflect.Type[]{
                Type.class, new JsonParameterizedType( Set.class, new java.lang.reflect.Type[]{GUID.class} )} ) );
        }
        return TargetValue.getValue( receivers );
    }
}
