package com.inet.helpdesk.plugins.inventory.server.api.model;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * The values of an asset to create or to change. A field put with null removes the value.
 */
public class MutableAssetData
{
    private final Map<AssetField<?>, Object> values = new LinkedHashMap<>();

    /**
     * @param <T> the type of the value
     * @param field the field
     * @param value the value, null to remove it
     */
    public <T> void put( AssetField<T> field, T value )
    {
        values.put( field, value );
    }

    /**
     * @param <T> the type of the value
     * @param field the field
     * @return the value, null if it is not set or set to null
     */
    @SuppressWarnings( "unchecked" )
    public <T> T get( AssetField<T> field )
    {
        return (T)values.get( field );
    }

    /**
     * @return the fields that were put, in their order
     */
    public Set<AssetField<?>> getIncludedFields()
    {
        return values.keySet();
    }
}
