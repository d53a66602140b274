package com.inet.helpdesk.plugins.inventory.server.api.model.field.abstracts;

import com.inet.classloader.I18nMessages;
import com.inet.fieldsettings.api.model.FieldSettingsType;
import com.inet.helpdesk.plugins.inventory.server.api.model.AssetField;

/**
 * The definition of a field of the assets that values can be mapped to: how it is shown and how a
 * value given as text is written.
 *
 * @param <T> the type of the value
 */
public class AssetFieldDefinition<T>
{
    private static final I18nMessages MSG = new I18nMessages( "com.inet.helpdesk.data.i18n.LanguageResources", AssetFieldDefinition.class );

    private final AssetField<T>       field;

    private final FieldSettingsType   displayType;

    /**
     * @param field the field
     * @param displayType the kind of value shown
     */
    public AssetFieldDefinition( AssetField<T> field, FieldSettingsType displayType )
    {
        this.field = field;
        this.displayType = displayType;
    }

    /**
     * @return the key of the field
     */
    public String getFieldKey()
    {
        return field.getKey();
    }

    /**
     * @return the kind of value shown
     */
    public FieldSettingsType getDisplayType()
    {
        return displayType;
    }

    /**
     * @return the name of the field in the language of the current thread
     */
    public String getLabel()
    {
        return MSG.getMsg( "asset.field." + field.getKey() );
    }

    /**
     * @return writes a value given as text into the data of an asset
     */
    public FieldEditInformation<T> getEditInformation()
    {
        return new FieldEditInformation<>( field, displayType == FieldSettingsType.TYPE_SELECT );
    }
}
