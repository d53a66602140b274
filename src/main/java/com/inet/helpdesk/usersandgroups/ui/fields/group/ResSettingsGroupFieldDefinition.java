package com.inet.helpdesk.usersandgroups.ui.fields.group;

import com.inet.helpdesk.usersandgroups.HDFieldDisplayNameProvider;
import com.inet.helpdesk.usersandgroups.HDUsersAndGroups;
import com.inet.helpdesk.usersandgroups.groups.fields.ResourceFieldSettings;
import com.inet.usersandgroups.api.UserGroupField;
import com.inet.usersandgroups.api.groups.UserGroupInfo;
import com.inet.usersandgroups.api.ui.fields.UserGroupUpdateData;
import com.inet.usersandgroups.api.ui.fields.group.GroupFieldDefinition;
import com.inet.usersandgroups.api.ui.fields.values.FieldValue;

/**
 * A check box for one bit of the settings of a resource (see {@link ResourceFieldSettings}). The
 * value the client gets and sends is "true" or "false".
 */
public class ResSettingsGroupFieldDefinition extends GroupFieldDefinition<Boolean>
{
    /** The kind of input. */
    public static final String FIELD_TYPE = "boolean";

    private final int          bit;

    /**
     * @param panelKey the key of the panel
     * @param priority the position in the panel
     * @param bit the bit of the settings
     */
    public ResSettingsGroupFieldDefinition( String panelKey, int priority, int bit )
    {
        this( panelKey, HDUsersAndGroups.RES_FIELD_SETTINGS.getKey() + "." + bit, priority, bit );
    }

    /**
     * @param panelKey the key of the panel
     * @param fieldKey the key of the definition
     * @param priority the position in the panel
     * @param bit the bit of the settings
     */
    protected ResSettingsGroupFieldDefinition( String panelKey, String fieldKey, int priority, int bit )
    {
        super( panelKey, fieldKey, FIELD_TYPE, priority );
        this.bit = bit;
    }

    /**
     * @return the field whose bit this definition shows
     */
    protected UserGroupField<Integer> getBitField()
    {
        return HDUsersAndGroups.RES_FIELD_SETTINGS;
    }

    @Override
    public String getLabel()
    {
        return HDFieldDisplayNameProvider.MSG.getMsg( "field." + getFieldKey() );
    }

    @Override
    public FieldValue<Boolean, String> getFieldValue( UserGroupInfo group )
    {
        Integer settings = group == null ? null : group.getValue( getBitField() );
        return new FieldValue<>( String.valueOf( ResourceFieldSettings.isSet( settings, bit ) ) );
    }

    @Override
    public Boolean convertFromString( String value )
    {
        return Boolean.valueOf( value );
    }

    @Override
    public void save( UserGroupInfo userGroup, UserGroupUpdateData userGroupUpdateData, Object value )
    {
        Integer settings = userGroup == null ? null : userGroup.getValue( getBitField() );
        userGroupUpdateData.put( getBitField(), Integer.valueOf( ResourceFieldSettings.set( settings, bit, Boolean.TRUE.equals( value ) ) ) );
    }
}
