/*
 * Stand-in for the host framework's MutableUserData: field values to create or change a user
 * account with.
 */
package com.inet.usersandgroups.api.user;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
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
     * @param value the value, of the type of the field; null to clear it
     */
    public <T> void put( UserField<T> field, Object value ) {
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

    /**
     * @return whether the data has no entry
     */
    public boolean isEmpty() {
        return values.isEmpty();
    }

    /**
     * Copies the entries of the given fields.
     * @param fields the fields whose entries are copied; entries of other fields are left out
     * @param copyValues whether each value is copied by its field (so that changing the copy does not
     *            change this data) rather than shared
     * @return the copy
     */
    @SuppressWarnings( { "unchecked", "rawtypes" } )
    public MutableUserData copyWithSpecifiedFieldsOnly( List<? extends UserField> fields, boolean copyValues ) {
        MutableUserData copy = new MutableUserData();
        for( Map.Entry<UserField<?>, Object> entry : values.entrySet() ) {
            if( fields.contains( entry.getKey() ) ) {
                UserField field = entry.getKey();
                Object value = entry.getValue();
                copy.values.put( field, copyValues && value != null ? field.copyValue( value ) : value );
            }
        }
        return copy;
    }
}
