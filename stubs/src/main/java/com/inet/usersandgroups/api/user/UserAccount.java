/*
 * Stand-in for the host framework's UserAccount: an account of the user manager with its field
 * values and system permissions. Accounts are snapshots; the user manager makes a new one on each
 * change.
 */
package com.inet.usersandgroups.api.user;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import com.inet.id.GUID;
import com.inet.permissions.Permission;
import com.inet.usersandgroups.UsersAndGroups;
import com.inet.usersandgroups.api.UserField;

/**
 * A user account.
 */
public class UserAccount {

    private final GUID                id;

    private final UserAccountType     type;

    private final Map<String, Object> values;

    private final Set<Permission>     permissions;

    private final boolean             active;

    private final long                lastModified;

    UserAccount( GUID id, UserAccountType type, Map<String, Object> values, Set<Permission> permissions, boolean active ) {
        this.id = id;
        this.type = type;
        this.values = new HashMap<>( values );
        this.permissions = Collections.unmodifiableSet( new HashSet<>( permissions ) );
        this.active = active;
        this.lastModified = System.currentTimeMillis();
    }

    /**
     * @return the id
     */
    public GUID getID() {
        return id;
    }

    /**
     * @return the kind of account
     */
    public UserAccountType getAccountType() {
        return type;
    }

    /**
     * @param <T> the type of the value
     * @param field the field
     * @return the value of the field, null if the account has none
     */
    @SuppressWarnings( "unchecked" )
    public <T> T getValue( UserField<T> field ) {
        return values.containsKey( field.getKey() ) ? (T)values.get( field.getKey() ) : field.getDefaultValue();
    }

    Map<String, Object> getValues() {
        return values;
    }

    /**
     * @return first and last name, else the email address, else the id
     */
    public String getDisplayName() {
        Object first = values.get( UsersAndGroups.FIELD_FIRSTNAME.getKey() );
        Object last = values.get( UsersAndGroups.FIELD_LASTNAME.getKey() );
        String name = ( ( first != null ? first : "" ) + " " + ( last != null ? last : "" ) ).trim();
        if( !name.isEmpty() ) {
            return name;
        }
        Object email = values.get( UsersAndGroups.FIELD_EMAIL.getKey() );
        return email != null && !email.toString().isEmpty() ? email.toString() : id.toString();
    }

    /**
     * @return the system permissions given to this account
     */
    public Set<Permission> getPermissions() {
        return permissions;
    }

    /**
     * @return whether the account is active
     */
    public boolean isActive() {
        return active;
    }

    /**
     * @return the time of the last change in milliseconds
     */
    public long getLastModified() {
        return lastModified;
    }

    @Override
    public boolean equals( Object obj ) {
        return obj instanceof UserAccount && ( (UserAccount)obj ).id.equals( id );
    }

    @Override
    public int hashCode() {
        return id.hashCode();
    }

    @Override
    public String toString() {
        return getDisplayName();
    }
}
