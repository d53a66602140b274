/*
 * Stand-in for the host framework's GroupFieldDefinition: how a field of user groups is shown in the
 * user manager, what the client gets as its value and how a value the client sends is checked and
 * saved.
 */
package com.inet.usersandgroups.api.ui.fields.group;

import com.inet.http.ClientMessageException;
import com.inet.plugin.DynamicExtensionManager;
import com.inet.usersandgroups.api.UserGroupField;
import com.inet.usersandgroups.api.groups.UserGroupInfo;
import com.inet.usersandgroups.api.ui.fields.FieldDefinition;
import com.inet.usersandgroups.api.ui.fields.UserGroupUpdateData;
import com.inet.usersandgroups.api.ui.fields.values.FieldValue;

/**
 * The user manager's definition of a group field.
 * @param <T> the type of the field's value
 */
public abstract class GroupFieldDefinition<T> implements FieldDefinition {

    private final String panelKey;

    private final String fieldKey;

    private final String fieldType;

    private final int    priority;

    /**
     * @param panelKey the key of the panel the field is shown in
     * @param fieldKey the key of the field
     * @param fieldType the kind of input the client shows
     * @param priority the position in the panel
     */
    protected GroupFieldDefinition( String panelKey, String fieldKey, String fieldType, int priority ) {
        this.panelKey = panelKey;
        this.fieldKey = fieldKey;
        this.fieldType = fieldType;
        this.priority = priority;
    }

    @Override
    public String getFieldKey() {
        return fieldKey;
    }

    /**
     * @return group: the field is one of groups
     */
    @Override
    public com.inet.usersandgroups.api.ui.Type getGroupingType() {
        return com.inet.usersandgroups.api.ui.Type.group;
    }

    @Override
    public String getPanelKey() {
        return panelKey;
    }

    @Override
    public String getFieldType() {
        return fieldType;
    }

    @Override
    public int getPriority() {
        return priority;
    }

    /**
     * @return the registered group field with the key of this definition, null if there is none
     */
    @SuppressWarnings( "unchecked" )
    public UserGroupField<T> getGroupField() {
        for( UserGroupField<?> field : DynamicExtensionManager.getInstance().get( UserGroupField.class ) ) {
            if( field.getKey().equals( fieldKey ) ) {
                return (UserGroupField<T>)field;
            }
        }
        return null;
    }

    @Override
    public String getLabel() {
        UserGroupField<T> field = getGroupField();
        return field != null ? field.getLabel() : fieldKey;
    }

    /**
     * @param group the group that is edited, null for a new one
     * @return whether the field is shown; this base shows it
     */
    public boolean isAvailable( UserGroupInfo group ) {
        return true;
    }

    /**
     * @param group the group
     * @return the value in string form, "" if the group has none
     */
    public FieldValue<T, String> getFieldValue( UserGroupInfo group ) {
        UserGroupField<T> field = getGroupField();
        T value = group == null || field == null ? null : group.getValue( field );
        return new FieldValue<>( value == null ? "" : String.valueOf( value ) );
    }

    /**
     * Converts the client form of a value.
     * @param value the value as the client sends it
     * @return the value
     */
    public abstract T convertFromString( String value );

    /**
     * Checks a value before it is saved; this base accepts every value.
     * @param value the converted value
     * @throws ClientMessageException if the value is not valid, with the message for the user
     */
    public void validate( Object value ) throws ClientMessageException {
        // every value is valid for the base
    }

    /**
     * Adds a value to the changes of a group; this base sets the group field of the key.
     * @param userGroup the group
     * @param userGroupUpdateData the changes
     * @param value the converted value
     */
    @SuppressWarnings( "unchecked" )
    public void save( UserGroupInfo userGroup, UserGroupUpdateData userGroupUpdateData, Object value ) {
        UserGroupField<T> field = getGroupField();
        if( field != null ) {
            userGroupUpdateData.put( field, (T)value );
        }
    }
}
