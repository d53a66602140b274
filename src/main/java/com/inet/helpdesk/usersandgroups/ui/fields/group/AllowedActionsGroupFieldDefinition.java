/*
 * Defines the field for the ticket actions a group may apply, placed in the panel of allowed
 * actions. getFieldValue reads the group's own action ids, walks up the parent chain to collect
 * every ancestor's ids as inherited ones, and decides whether supporter actions are offered. The
 * client sends its selection back as a JSON list of integers, which convertFromString turns into a
 * set that save puts into the update data. Only callers holding the users-and-groups manager
 * permission see the field.
 */
package com.inet.helpdesk.usersandgroups.ui.fields.group;

import com.inet.helpdesk.usersandgroups.HDUsersAndGroups;
import com.inet.helpdesk.usersandgroups.ui.fieldgroups.AllowedActionsFieldPanelDefinition;
import com.inet.helpdesk.usersandgroups.ui.fields.values.AllowedActionsFieldValue;
import com.inet.lib.json.Json;
import com.inet.permissions.SystemPermissionChecker;
import com.inet.usersandgroups.UsersAndGroups;
import com.inet.usersandgroups.api.groups.UserGroupInfo;
import com.inet.usersandgroups.api.groups.UserGroupManager;
import com.inet.usersandgroups.api.ui.fields.UserGroupUpdateData;
import com.inet.usersandgroups.api.ui.fields.group.GroupFieldDefinition;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

/**
 * The ticket actions the members of a group may apply. A group inherits the actions of its parent
 * groups; the supporter actions are offered for every group type but that of the end users.
 */
public class AllowedActionsGroupFieldDefinition extends GroupFieldDefinition<Set<Integer>>
{
    /** The kind of input of the allowed actions. */
    public static final String FIELD_TYPE = "fieldtype_allowedactions";

    /**
     * Creates the definition in the panel of the allowed actions.
     */
    public AllowedActionsGroupFieldDefinition()
    {
        super( AllowedActionsFieldPanelDefinition.FIELD_PANEL_KEY, HDUsersAndGroups.GROUP_FIELD_ALLOWED_ACTIONS.getKey(), FIELD_TYPE, 100 );
    }

    @Override
    public String getLabel()
    {
        // the labels are in the action list itself
        return null;
    }

    /**
     * The group is ignored; availability depends only on the current caller's permission.
     */
    @Override
    public boolean isAvailable( UserGroupInfo group )
    {
        return SystemPermissionChecker.checkAccess( UsersAndGroups.PERMISSION_USERS_AND_GROUPS_MANAGER );
    }

    @Override
    public AllowedActionsFieldValue getFieldValue( UserGroupInfo group )
    {
        // The own actions are copied into a TreeSet so they are in ascending id order; a null
        // group has none.
        Set<Integer> selected = group == null ? Collections.emptySet() : new TreeSet<>( group.getValue( HDUsersAndGroups.GROUP_FIELD_ALLOWED_ACTIONS ) );
        Set<Integer> inherited = new HashSet<>();
        UserGroupManager manager = UserGroupManager.getRecoveryEnabledInstance();
        // The walk starts at the direct parent and stops when getGroup returns null. For a chain
        // A, B, C (each the parent of the one before), editing A gathers the actions of B and C as
        // inherited, not A's own.
        for( UserGroupInfo parent = group == null ? null : manager.getGroup( group.getParentID() ); parent != null; parent = manager.getGroup( parent.getParentID() ) )
        {
            inherited.addAll( parent.getValue( HDUsersAndGroups.GROUP_FIELD_ALLOWED_ACTIONS ) );
            // A group that names itself as its parent would keep this loop going forever, so the
            // walk ends after adding that group's actions.
            if( parent.getID().equals( parent.getParentID() ) )
            {
                break;
            }
        }
        // End-user groups get no supporter actions; a null group is offered all actions.
        boolean showSupporterActions = group == null || group.getType() != HDUsersAndGroups.GROUPTYPE_ENDUSER;
        return new AllowedActionsFieldValue( selected, inherited, showSupporterActions );
    }

    @Override
    public Set<Integer> convertFromString( String value )
    {
        // Null or empty input means nothing is selected, giving an empty mutable set.
        if( value == null || value.isEmpty() )
        {
            return new HashSet<>();
        }
        // Example: "[3,7,7]" parses to a list of three ids and becomes the set {3, 7}, because
        // duplicates collapse.
        List<Integer> ids = new Json().fromJson( value, List.class, Integer.class );
        return new HashSet<>( ids );
    }

    @Override
    @SuppressWarnings( "unchecked" )
    public void save( UserGroupInfo userGroup, UserGroupUpdateData userGroupUpdateData, Object value )
    {
        // The value is expected to be the set from convertFromString; any other type throws
        // ClassCastException here.
        userGroupUpdateData.put( HDUsersAndGroups.GROUP_FIELD_ALLOWED_ACTIONS, (Set<Integer>)value );
    }
}
