/*
 * Stand-in for the host framework's UserAccount: an account of the user manager with its field
 * values, logins and system permissions. Accounts are snapshots; the user manager makes a new one on
 * each change.
 */
package com.inet.usersandgroups.api.user;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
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

    private final long                created;

    private final long                lastAccess;

    private final long                lastModified;

    private final List<LoginSettings> loginSettings;

    UserAccount( GUID id, UserAccountType type, Map<String, Object> values, Set<Permission> permissions, boolean active ) {
        this( id, type, values, permissions, active, System.currentTimeMillis(), 0, System.currentTimeMillis(), Collections.emptyList() );
    }

    private UserAccount( GUID id, UserAccountType type, Map<String, Object> values, Set<Permission> permissions, boolean active, long created,
                         long lastAccess, long lastModified, List<LoginSettings> loginSettings ) {
        this.id = id;
        this.type = type;
        this.values = new HashMap<>( values );
        this.values.values().removeIf( v -> v == null );
        this.permissions = Collections.unmodifiableSet( new HashSet<>( permissions ) );
        this.active = active;
        this.created = created;
        this.lastAccess = lastAccess;
        this.lastModified = lastModified;
        this.loginSettings = Collections.unmodifiableList( new ArrayList<>( loginSettings ) );
    }

    /**
     * Creates the snapshot of an active account, for example one that exists in memory only.
     * @param id the id
     * @param type the kind of account
     * @param created the time of creation in milliseconds
     * @param lastAccess the time of the last sign-in in milliseconds, 0 for never
     * @param userData the field values
     * @param loginSettings the logins
     * @param permissions the system permissions given to the account
     * @return the account
     */
    public static UserAccount createForActiveUser( GUID id, UserAccountType type, long created, long lastAccess, MutableUserData userData,
                                                   List<LoginSettings> loginSettings, Set<Permission> permissions ) {
        return create( id, type, true, created, lastAccess, created, toValues( userData ), loginSettings, permissions );
    }

    /**
     * Creates the snapshot of an account as a user persistence reads it.
     * @param id the id
     * @param type the kind of account
     * @param active whether the account is active
     * @param created the time of creation in milliseconds
     * @param lastAccess the time of the last sign-in in milliseconds, 0 for never
     * @param lastModified the time of the last change in milliseconds
     * @param values the field values by field key
     * @param loginSettings the logins
     * @param permissions the system permissions given to the account
     * @return the account
     */
    public static UserAccount create( GUID id, UserAccountType type, boolean active, long created, long lastAccess, long lastModified,
                                      Map<String, Object> values, List<LoginSettings> loginSettings, Set<Permission> permissions ) {
        return new UserAccount( id, type, values, permissions, active, created, lastAccess, lastModified, loginSettings );
    }

    static Map<String, Object> toValues( MutableUserData userData ) {
        Map<String, Object> values = new HashMap<>();
        if( userData != null ) {
            for( UserField<?> field : userData.getIncludedFields() ) {
                values.put( field.getKey(), userData.get( field ) );
            }
        }
        return values;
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
     * @return the value of the field, the default value of the field if the account has none
     */
    @SuppressWarnings( "unchecked" )
    public <T> T getValue( UserField<T> field ) {
        return values.containsKey( field.getKey() ) ? (T)values.get( field.getKey() ) : field.getDefaultValue();
    }

    Map<String, Object> getValues() {
        return values;
    }

    /**
     * @return the field values by field key, unmodifiable
     */
    public Map<String, Object> getFieldValues() {
        return Collections.unmodifiableMap( values );
    }

    /**
     * @return first and last name, else the email address, else the first login name, else the id
     */
    public String getDisplayName() {
        Object first = values.get( UsersAndGroups.FIELD_FIRSTNAME.getKey() );
        Object last = values.get( UsersAndGroups.FIELD_LASTNAME.getKey() );
        String name = ( ( first != null ? first : "" ) + " " + ( last != null ? last : "" ) ).trim();
        if( !name.isEmpty() ) {
            return name;
        }
        Object email = values.get( UsersAndGroups.FIELD_EMAIL.getKey() );
        if( email != null && !email.toString().isEmpty() ) {
            return email.toString();
        }
        return loginSettings.isEmpty() ? id.toString() : loginSettings.get( 0 ).getLoginID();
    }

    /**
     * @return the system permissions given to this account
     */
    public Set<Permission> getPermissions() {
        return permissions;
    }

    /**
     * @return the logins of the account
     */
    public List<LoginSettings> getLoginSettings() {
        return loginSettings;
    }

    /**
     * @return whether the account is active
     */
    public boolean isActive() {
        return active;
    }

    /**
     * @return the time of creation in milliseconds
     */
    public long getCreationTime() {
        return created;
    }

    /**
     * @return the time of the last sign-in in milliseconds, 0 if the account never signed in
     */
    public long getLastAccess() {
        return lastAccess;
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

    /**
     * @return the known user fields the account has a value for
     */
    @SuppressWarnings( "unchecked" )
    public Set<UserField<Object>> getIncludedFields() {
        Set<UserField<Object>> fields = new HashSet<>();
        for( String key : values.keySet() ) {
            UserField<Object> field = UserManager.getInstance().getField( key );
            if( field != null ) {
                fields.add( field );
            }
        }
        return fields;
    }

    /**
     * @param loginSource the source of the logins, e.g. "system"
     * @return the logins of the account from that source
     */
    public List<LoginSettings> getLoginSettingsFor( String loginSource ) {
        List<LoginSettings> logins = new ArrayList<>();
        for( LoginSettings login : loginSettings ) {
            if( loginSource.equals( login.getLoginSource() ) ) {
                logins.add( login );
            }
        }
        return logins;
    }
}
