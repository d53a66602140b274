/*
 * Stand-in for the host framework's PermissionGroupFieldDefinition: the system permissions given to
 * the members of a group, as the JSON list of their keys.
 */
package com.inet.usersandgroups.api.ui.fields.group;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import com.inet.lib.json.Json;
import com.inet.permissions.Permission;
import com.inet.usersandgroups.api.groups.UserGroupInfo;
import com.inet.usersandgroups.api.ui.fields.UserGroupUpdateData;
import com.inet.usersandgroups.api.ui.fields.values.FieldValue;

/**
 * The system permissions of a group.
 */
public class PermissionGroupFieldDefinition extends GroupFieldDefinition<Set<Permission>> {

    /**
     * @param panelKey the key of the panel
     * @param fieldType the kind of input
     * @param priority the position in the panel
     */
    public PermissionGroupFieldDefinition( String panelKey, String fieldType, int priority ) {
        super( panelKey, "permissions." + panelKey, fieldType, priority );
    }

    @Override
    public String getLabel() {
        return null;
    }

    @Override
    public FieldValue<Set<Permission>, String> getFieldValue( UserGroupInfo group ) {
        List<String> keys = new ArrayList<>();
        if( group != null ) {
            group.getPermissions().forEach( p -> keys.add( p.getKey() ) );
        }
        return new FieldValue<>( new Json().toJson( keys ) );
    }

    @Override
    public Set<Permission> convertFromString( String value ) {
        Set<Permission> permissions = new LinkedHashSet<>();
        if( value != null && !value.isEmpty() ) {
            List<String> keys = new Json().fromJson( value, List.class, String.class );
            for( Permission permission : Permission.values() ) {
                if( keys.contains( permission.getKey() ) ) {
                    permissions.add( permission );
                }
            }
        }
        return permissions;
    }

    @Override
    @SuppressWarnings( "unchecked" )
    public void save( UserGroupInfo userGroup, UserGroupUpdateData userGroupUpdateData, Object value ) {
        userGroupUpdateData.setPermissions( (Set<Permission>)value );
    }
}
