/*
 * Stand-in for the host framework's GroupNameFieldDefinition: the name of a group, which must not be
 * empty.
 */
package com.inet.usersandgroups.api.ui.fields.group;

import com.inet.http.ClientMessageException;
import com.inet.usersandgroups.api.groups.UserGroupInfo;
import com.inet.usersandgroups.api.ui.fields.UserGroupUpdateData;
import com.inet.usersandgroups.api.ui.fields.values.FieldValue;

/**
 * The name of a group.
 */
public class GroupNameFieldDefinition extends GroupFieldDefinition<String> {

    /**
     * @param panelKey the key of the panel
     * @param priority the position in the panel
     */
    public GroupNameFieldDefinition( String panelKey, int priority ) {
        super( panelKey, "groupname", "string", priority );
    }

    @Override
    public String getLabel() {
        return "Name";
    }

    @Override
    public FieldValue<String, String> getFieldValue( UserGroupInfo group ) {
        return new FieldValue<>( group == null ? "" : group.getName() );
    }

    @Override
    public String convertFromString( String value ) {
        return value == null ? null : value.trim();
    }

    @Override
    public void validate( Object value ) throws ClientMessageException {
        if( value == null || ( (String)value ).isEmpty() ) {
            throw new ClientMessageException( "The name must not be empty." );
        }
    }

    @Override
    public void save( UserGroupInfo userGroup, UserGroupUpdateData userGroupUpdateData, Object value ) {
        userGroupUpdateData.setName( (String)value );
    }
}
