/*
 * Stand-in for the host framework's MutableUserGroupData: field values to create or change a user
 * group with.
 */
package com.inet.usersandgroups.api.groups;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import com.inet.usersandgroups.api.UserGroupField;

/**
 * Values of group fields.
 */
public class MutableUserGroupData {

    private final Map<UserGroupField<?>, Object> values = new LinkedHashMap<>();

    /**
     * @param <T> the type of the value
     * @param field the field
     * @param value the value, null to clear it
     */
    public <T> void put( UserGroupField<T> field, T value ) {
        values.put( field, value );
    }

    /**
     * @param <T> the type of the value
     * @param field the field
     * @return the value, null if none is set
     */
    @SuppressWarnings( "unchecked" )
    public <T> T get( UserGroupField<T> field ) {
        return (T)values.get( field );
    }

    /**
     * @param field the field
     */
    public void remove( UserGroupField<?> field ) {
        values.remove( field );
    }

    /**
     * @return the fields with an entry
     */
    public Set<UserGroupField<?>> getIncludedFields() {
        return new LinkedHashSet<>( values.keySet() );
    }
}
