package com.inet.helpdesk.plugins.inventory.server.api.model;

import com.inet.id.GUID;

import java.util.Collections;
import java.util.Map;

/**
 * A stored asset: its ids, whether it is archived, and its values.
 */
public class AssetData
{
    private final GUID                id;

    private final int                 intID;

    private final boolean             archived;

    private final Map<String, Object> values;

    /**
     * @param id the id of the asset
     * @param intID the numeric id of the asset
     * @param archived whether it is archived
     * @param values the values by field key
     */
    public AssetData( GUID id, int intID, boolean archived, Map<String, Object> values )
    {
        this.id = id;
        this.intID = intID;
        this.archived = archived;
        this.values = Collections.unmodifiableMap( values );
    }

    /**
     * @return the id of the asset
     */
    public GUID getID()
    {
        return id;
    }

    /**
     * @return the numeric id of the asset
     */
    public int getIntID()
    {
        return intID;
    }

    /**
     * @return whether the asset is archived
     */
    public boolean isArchived()
    {
        return archived;
    }

    /**
     * @param <T> the type of the value
     * @param field the field
     * @return the value, null if it has none
     */
    @SuppressWarnings( "unchecked" )
    public <T> T getValue( AssetField<T> field )
    {
        return (T)values.get( field.getKey() );
    }

    /**
     * @return the values by field key
     */
    public Map<String, Object> getValues()
    {
        return values;
    }
}
