/*
 * Stand-in for the host framework's UserFieldSettingsManager: the settings of the user fields (the
 * visibility and editability of each field definition, its default value) and the custom user fields
 * that administrators define, which it creates and registers as text fields.
 */
package com.inet.fieldsettings.user;

import java.util.AbstractMap;
import java.util.HashMap;
import java.util.Map;

import com.inet.fieldsettings.api.model.GenericFieldSetting;
import com.inet.plugin.DynamicExtensionManager;
import com.inet.plugin.ServerPluginManager;
import com.inet.usersandgroups.api.UserField;
import com.inet.usersandgroups.api.ui.fields.user.StringUserFieldDefinition;
import com.inet.usersandgroups.api.ui.fields.user.UserFieldDefinition;

/**
 * Manages the settings of the user fields.
 */
public class UserFieldSettingsManager {

    /** The key of the property of the visibility. */
    public static final String PROPERTY_VISIBILITY  = "users_visibility";

    /** The key of the property of the editability. */
    public static final String PROPERTY_EDITABILITY = "users_editability";

    private final Map<String, Map.Entry<UserFieldDefinition, UserField<?>>> custom = new HashMap<>();

    /**
     * @param def the definition of a user field, null for a custom field without one
     * @return the properties of its settings, with their defaults where none is set
     */
    public Map<String, String> getProperties( UserFieldDefinition def ) {
        Map<String, String> properties = new HashMap<>();
        String defaultValue = setSpecificDefaultValues( def, properties );
        properties.putIfAbsent( "defaultvalue", defaultValue == null ? "" : defaultValue );
        return properties;
    }

    /**
     * Sets the defaults of the properties of a field.
     * @param def the definition of the field, null for none
     * @param properties the properties; missing ones are added
     * @return the default value of the field in string form, null for none
     */
    protected String setSpecificDefaultValues( UserFieldDefinition def, Map<String, String> properties ) {
        if( def == null ) {
            return null;
        }
        properties.putIfAbsent( PROPERTY_VISIBILITY, def.getVisibility().getKey() );
        properties.putIfAbsent( PROPERTY_EDITABILITY, def.getEditability().name() );
        Object defaultValue = def.getDefaultValue();
        return defaultValue == null ? null : defaultValue.toString();
    }

    /**
     * Creates a custom text field with its definition and registers both.
     * @param <T> the type of the value
     * @param setting the settings of the field
     * @return the definition and the field
     */
    protected <T> Map.Entry<UserFieldDefinition, UserField<?>> createAndRegisterForCustom( GenericFieldSetting setting ) {
        UserField<String> field = new UserField<String>( setting.getKey(), null ) {

            @Override
            public String getLabel() {
                return setting.getLabel();
            }
        };
        StringUserFieldDefinition definition = new StringUserFieldDefinition( "user.masterdata", field, 1000 + setting.getSortPriority() );
        ServerPluginManager.getInstance().register( UserField.class, field );
        DynamicExtensionManager.getInstance().register( UserFieldDefinition.class, definition );
        Map.Entry<UserFieldDefinition, UserField<?>> entry = new AbstractMap.SimpleEntry<>( definition, field );
        custom.put( setting.getKey(), entry );
        return entry;
    }

    /**
     * Unregisters a custom field and its definition.
     * @param setting the settings of the field
     * @return the field, null if there was none
     */
    protected UserField unregisterForCustom( GenericFieldSetting setting ) {
        Map.Entry<UserFieldDefinition, UserField<?>> entry = custom.remove( setting.getKey() );
        if( entry == null ) {
            return null;
        }
        DynamicExtensionManager.getInstance().unregister( UserFieldDefinition.class, entry.getKey() );
        ServerPluginManager.getInstance().unregister( UserField.class, entry.getValue() );
        return entry.getValue();
    }
}
