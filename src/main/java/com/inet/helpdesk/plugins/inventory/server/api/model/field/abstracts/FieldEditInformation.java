package com.inet.helpdesk.plugins.inventory.server.api.model.field.abstracts;

import com.inet.field.SelectOption;
import com.inet.helpdesk.plugins.inventory.server.api.model.AssetField;
import com.inet.helpdesk.plugins.inventory.server.api.model.MutableAssetData;
import com.inet.lib.json.Json;

/**
 * Writes a value given as text into the data of an asset. The value of a select field is given as
 * the JSON of the chosen {@link SelectOption}.
 *
 * @param <T> the type of the value
 */
public class FieldEditInformation<T>
{
    private final AssetField<T> field;

    private final boolean       select;

    /**
     * @param field the field
     * @param select whether the value is given as the JSON of a {@link SelectOption}
     */
    FieldEditInformation( AssetField<T> field, boolean select )
    {
        this.field = field;
        this.select = select;
    }

    /**
     * Puts the value into the data; null or an empty text removes it.
     * @param data the data of the asset
     * @param value the value as text
     * @throws IllegalArgumentException if the text is no value of the field
     */
    public void updateAssetData( MutableAssetData data, String value )
    {
        if( select && value != null && !value.isEmpty() )
        {
            value = new Json().fromJson( value, SelectOption.class ).getValue();
        }
        data.put( field, field.valueOf( value ) );
    }
}
