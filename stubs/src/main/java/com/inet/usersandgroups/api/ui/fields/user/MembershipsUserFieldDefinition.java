/*
 * Stand-in for the host framework's MembershipsUserFieldDefinition: the groups of a type that a user
 * is a member of, as the JSON list of their ids.
 */
package com.inet.usersandgroups.api.ui.fields.user;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import com.inet.id.GUID;
import com.inet.lib.json.Json;
import com.inet.usersandgroups.api.groups.GroupType;
import com.inet.usersandgroups.api.groups.UserGroupInfo;
import com.inet.usersandgroups.api.groups.UserGroupManager;
import com.inet.usersandgroups.api.ui.fields.values.FieldValue;
import com.inet.usersandgroups.api.user.UserAccount;

/**
 * The memberships of a user in the groups of a type.
 */
public class MembershipsUserFieldDefinition extends UserFieldDefinition<Set<GUID>> {

    private final GroupType type;

    private final String    filterKey;

    /**
     * @param panelKey the key of the panel
     * @param fieldType the kind of input
     * @param type the type of the groups
     * @param filterKey the key of the filter of the groups the client offers
     * @param priority the position in the panel
     */
    public MembershipsUserFieldDefinition( String panelKey, String fieldType, GroupType type, String filterKey, int priority ) {
        super( panelKey, "memberships." + panelKey, fieldType, priority );
        this.type = type;
        this.filterKey = filterKey;
    }

    /**
     * @return the key of the filter of the groups the client offers
     */
    public String getFilterKey() {
        return filterKey;
    }

    @Override
    public String getLabel() {
        return null;
    }

    @Override
    public FieldValue<Set<GUID>, String> getFieldValue( UserAccount userAccount ) {
        List<String> ids = new ArrayList<>();
        if( userAccount != null ) {
            for( UserGroupInfo group : UserGroupManager.getInstance().getGroupsForUser( userAccount.getID() ) ) {
                if( group.getType() == type ) {
                    ids.add( group.getID().toString() );
                }
            }
        }
        FieldValue<Set<GUID>, String> value = new FieldValue<>( new Json().toJson( ids ) );
        value.setEnabled( isEnabled() );
        return value;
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
}
