/*
 * Stand-in for the host framework's UserGroupUpdateData: the changes to a group that the user
 * manager collects from the field definitions when a group is saved, applied together afterwards.
 */
package com.inet.usersandgroups.api.ui.fields;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

import com.inet.id.GUID;
import com.inet.permissions.Permission;
import com.inet.usersandgroups.api.UserGroupField;
import com.inet.usersandgroups.api.groups.MutableUserGroupData;
import com.inet.usersandgroups.api.groups.UserGroupInfo;
import com.inet.usersandgroups.api.groups.UserGroupManager;

/**
 * The collected changes to a group.
 */
public class UserGroupUpdateData {

    private final MutableUserGroupData data = new MutableUserGroupData();

    private String                     name;

    private GUID                       parentID;

    private boolean                    parentChanged;

    private Set<GUID>                  members;

    private Set<Permission>            permissions;

    /**
     * @param <T> the type of the value
     * @param field the field
     * @param value the new value
     */
    public <T> void put( UserGroupField<T> field, T value ) {
        data.put( field, value );
    }

    /**
     * @param name the new name
     */
    public void setName( String name ) {
        this.name = name;
    }

    /**
     * @param parentID the new parent, null for a top group
     */
    public void setParentID( GUID parentID ) {
        this.parentID = parentID;
        this.parentChanged = true;
    }

    /**
     * @param members the new members
     */
    public void setMembers( Collection<GUID> members ) {
        this.members = new LinkedHashSet<>( members );
    }

    /**
     * @param permissions the new system permissions of the members
     */
    public void setPermissions( Collection<Permission> permissions ) {
        this.permissions = new LinkedHashSet<>( permissions );
    }

    /**
     * Applies the changes.
     * @param manager the group manager
     * @param group the group
     */
    public void apply( UserGroupManager manager, UserGroupInfo group ) {
        if( !data.getIncludedFields().isEmpty() ) {
            manager.updateGroupData( group.getID(), data );
        }
        if( name != null && !name.equals( group.getName() ) ) {
            manager.renameGroup( group.getID(), name );
        }
        if( parentChanged ) {
            manager.setParentGroup( group.getID(), parentID );
        }
        if( members != null ) {
            manager.setGroupMembers( group.getID(), members );
        }
        if( permissions != null ) {
            manager.setGroupPermissions( group.getID(), permissions );
        }
    }
}
