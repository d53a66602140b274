/*
 * Stand-in for the host framework's UserGroupInfo: a snapshot of a user group with its type,
 * parent, members, system permissions and field values (a missing value reads as the field's
 * default); the group manager makes a new one on each change.
 */
package com.inet.usersandgroups.api.groups;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import com.inet.id.GUID;
import com.inet.permissions.Permission;
import com.inet.usersandgroups.api.UserGroupField;

/**
 * A user group.
 */
public class UserGroupInfo {

    private final GUID                id;

    private final GroupType           type;

    private final String              name;

    private final GUID                parentID;

    private final boolean             active;

    private final Set<GUID>           members;

    private final Map<String, Object> values;

    private final Set<Permission>     permissions;

    UserGroupInfo( GUID id, GroupType type, String name, GUID parentID, boolean active, Collection<GUID> members,
                   Map<String, Object> values ) {
        this( id, type, name, parentID, active, members, values, Collections.emptySet() );
    }

    UserGroupInfo( GUID id, GroupType type, String name, GUID parentID, boolean active, Collection<GUID> members,
                   Map<String, Object> values, Set<Permission> permissions ) {
        this.permissions = Collections.unmodifiableSet( new HashSet<>( permissions ) );
        this.id = id;
        this.type = type;
        this.name = name;
        this.parentID = parentID;
        this.active = active;
        this.members = Collections.unmodifiableSet( new LinkedHashSet<>( members ) );
        this.values = Collections.unmodifiableMap( new HashMap<>( values ) );
    }

    /**
     * @return the id
     */
    public GUID getID() {
        return id;
    }

    /**
     * @return the kind of group
     */
    public GroupType getType() {
        return type;
    }

    /**
     * @return the name
     */
    public String getName() {
        return name;
    }

    /**
     * @return the name shown to users
     */
    public String getDisplayName() {
        return name;
    }

    /**
     * @return the id of the parent group, null for a top group
     */
    public GUID getParentID() {
        return parentID;
    }

    /**
     * @return whether the group has a parent group
     */
    public boolean hasParent() {
        return parentID != null;
    }

    /**
     * @return whether the group is active
     */
    public boolean isActive() {
        return active;
    }

    /**
     * @return the ids of the member accounts
     */
    public Set<GUID> getMemberIDs() {
        return members;
    }

    /**
     * @return whether the group has members of its own
     */
    public boolean hasMembers() {
        return !members.isEmpty();
    }

    /**
     * @param <T> the type of the value
     * @param field the field
     * @return the value, the default value of the field if the group has none
     */
    @SuppressWarnings( "unchecked" )
    public <T> T getValue( UserGroupField<T> field ) {
        return values.containsKey( field.getKey() ) ? (T)values.get( field.getKey() ) : field.getDefaultValue();
    }

    /**
     * @return the system permissions given to the members of the group
     */
    public Set<Permission> getPermissions() {
        return permissions;
    }

    Map<String, Object> getValues() {
        return values;
    }

    @Override
    public boolean equals( Object obj ) {
        return obj instanceof UserGroupInfo && ( (UserGroupInfo)obj ).id.equals( id );
    }

    @Override
    public int hashCode() {
        return id.hashCode();
    }

    @Override
    public String toString() {
        return name;
    }
}
