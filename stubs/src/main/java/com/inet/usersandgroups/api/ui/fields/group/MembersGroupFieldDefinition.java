/*
 * Stand-in for the host framework's MembersGroupFieldDefinition: the members of a group, as the JSON
 * list of the ids of their accounts.
 */
package com.inet.usersandgroups.api.ui.fields.group;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import com.inet.id.GUID;
import com.inet.lib.json.Json;
import com.inet.usersandgroups.api.groups.GroupType;
import com.inet.usersandgroups.api.groups.UserGroupInfo;
import com.inet.usersandgroups.api.ui.fields.UserGroupUpdateData;
import com.inet.usersandgroups.api.ui.fields.values.FieldValue;

/**
 * The members of the groups of a type.
 */
public class MembersGroupFieldDefinition extends GroupFieldDefinition<Set<GUID>> {

    private final GroupType type;

    /**
     * @param panelKey the key of the panel
     * @param type the type of the groups
     * @param fieldType the kind of input
     * @param priority the position in the panel
     */
    public MembersGroupFieldDefinition( String panelKey, GroupType type, String fieldType, int priority ) {
        super( panelKey, "members", fieldType, priority );
        this.type = type;
    }

    @Override
    public String getLabel() {
        return "Members";
    }

    @Override
    public boolean isAvailable( UserGroupInfo group ) {
        return group == null || group.getType() == type;
    }

    @Override
    public FieldValue<Set<GUID>, String> getFieldValue( UserGroupInfo group ) {
        List<String> ids = new ArrayList<>();
        if( group != null ) {
            group.getMemberIDs().forEach( id -> ids.add( id.toString() ) );
        }
        return new FieldValue<>( new Json().toJson( ids ) );
    }

    @Override
    public Set<GUID> convertFromString( String value ) {
        Set<GUID> ids = new LinkedHashSet<>();
        if( value != null && !value.isEmpty() ) {
            List<String> list = new Json().fromJson( value, List.class, String.class );
            list.forEach( id -> ids.add( new GUID( id ) ) );
        }
        return ids;
    }

    @Override
    @SuppressWarnings( "unchecked" )
    public void save( UserGroupInfo userGroup, UserGroupUpdateData userGroupUpdateData, Object value ) {
        userGroupUpdateData.setMembers( (Set<GUID>)value );
    }
}
