/*
 * Stand-in for the host framework's Field: a named value of a data object (a user, a group, a
 * ticket) with a default value, checks for the values and an optional search tag that gives the
 * key.
 */
package com.inet.usersandgroups.api;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.lang.reflect.TypeVariable;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import com.inet.http.servlet.ClientLocale;
import com.inet.id.GUID;
import com.inet.search.SearchTag;

/**
 * A field of a data object.
 * @param <T> the type of the value
 */
public abstract class Field<T> {

    private final String    key;

    private final SearchTag searchTag;

    private T               defaultValue;

    /**
     * @param key the key of the field
     * @param defaultValue the value of an object that has none, may be null
     */
    public Field( String key, T defaultValue ) {
        this.key = key;
        this.searchTag = null;
        this.defaultValue = defaultValue;
    }

    /**
     * @param searchTag the search tag of the field; its key is the key of the field
     * @param defaultValue the value of an object that has none, may be null
     */
    public Field( SearchTag searchTag, T defaultValue ) {
        this.key = searchTag.getKey();
        this.searchTag = searchTag;
        this.defaultValue = defaultValue;
    }

    /**
     * @return the key
     */
    public String getKey() {
        return key;
    }

    /**
     * @return the search tag, null if the field is not searchable
     */
    public SearchTag getSearchTag() {
        return searchTag;
    }

    /**
     * @return a copy of the default value, null if there is none
     */
    public T getDefaultValue() {
        return defaultValue == null ? null : copyValue( defaultValue );
    }

    /**
     * @param value the new default value
     */
    public void setDefaultValue( T value ) {
        this.defaultValue = value;
    }

    /**
     * @return the label in the thread's client locale
     */
    public abstract String getLabel();

    /**
     * @param locale the locale
     * @return the label in the given locale
     */
    public String getLabel( Locale locale ) {
        Locale previous = ClientLocale.getThreadLocale();
        ClientLocale.setThreadLocale( locale );
        try {
            return getLabel();
        } finally {
            ClientLocale.setThreadLocale( previous );
        }
    }

    /**
     * Checks a value. This base accepts every value; fields add their checks.
     * @param value the value
     * @throws FieldValidationException if the value is not valid
     */
    public void validate( T value ) {
        // every value is valid for the base field
    }

    /**
     * @param value the value
     * @param entryID the id of the object the value is for, may be null
     * @return the value if it is valid, else the default value
     */
    public T getValidOrDefaultValue( T value, GUID entryID ) {
        try {
            validate( value );
            return value;
        } catch( FieldValidationException e ) {
            return getDefaultValue();
        }
    }

    /**
     * Copies a value, so that a changed copy does not change the original. Immutable values are
     * returned as they are; fields with mutable values override this.
     * @param value the value
     * @return the copy
     */
    public T copyValue( T value ) {
        return value;
    }

    /**
     * @return the value the privileged account has, null for none
     */
    public T getValueForPrivilegedUser() {
        return null;
    }

    /**
     * @return whether changes of the value are written to the log
     */
    public boolean isValueChangeLoggable() {
        return true;
    }

    /**
     * @return the class of the values, as the field's class gives the type argument of Field; the
     *         class of the default value (else Object) if it gives none
     */
    public Class<?> getValueType() {
        Map<TypeVariable<?>, Type> arguments = new HashMap<>();
        for( Class<?> c = getClass(); c != Field.class; c = c.getSuperclass() ) {
            Type superType = c.getGenericSuperclass();
            if( superType instanceof ParameterizedType ) {
                Type[] actual = ( (ParameterizedType)superType ).getActualTypeArguments();
                TypeVariable<?>[] variables = c.getSuperclass().getTypeParameters();
                for( int i = 0; i < variables.length; i++ ) {
                    arguments.put( variables[i], arguments.getOrDefault( actual[i], actual[i] ) );
                }
            }
        }
        Type type = arguments.get( Field.class.getTypeParameters()[0] );
        if( type instanceof ParameterizedType ) {
            type = ( (ParameterizedType)type ).getRawType();
        }
        if( type instanceof Class ) {
            return (Class<?>)type;
        }
        return defaultValue != null ? defaultValue.getClass() : Object.class;
    }

    @Override
    public String toString() {
        return key;
    }
}
