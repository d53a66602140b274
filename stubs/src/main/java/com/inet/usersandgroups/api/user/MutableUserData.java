/*
 * Stand-in for the host framework's MutableUserData: field values to create or change a user
 * account with.
 */
package com.inet.usersandgroups.api.user;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import com.inet.usersandgroups.api.UserField;

/**
 * Values of user fields.
 */
public class MutableUserData {

    private final Map<UserField<?>, Object> values = new LinkedHashMap<>();

    /**
     * @param <T> the type of the value
     * @param field the field
     * @param value the value, null to clear it
     */
    public <T> void put( UserField<T> field, T value ) {
        values.put( field, value );
    }

    /**
     * @param <T> the type of the value
     * @param field the field
     * @return the value, null if none is set
     */
    @SuppressWarnings( "unchecked" )
    public <T> T get( UserField<T> field ) {
        return (T)values.get( field );
    }

    /**
     * @param field the field
     */
    public void remove( UserField<?> field ) {
        values.remove( field );
    }

    /**
     * @param field the field
     * @return whether the data has an entry for the field, possibly null
     */
    public boolean containsField( UserField<?> field ) {
        return values.containsKey( field );
    }

    /**
     * @return the fields with an entry
     */
    public Set<UserField<?>> getIncludedFields() {
        return new LinkedHashSet<>( values.keySet() );
    }
}
