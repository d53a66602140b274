/*
 * Stand-in for the host framework's ConfigValue: the typed current value of a configuration key,
 * kept up to date when the configuration changes.
 */
package com.inet.config;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

import com.inet.lib.json.Json;

/**
 * The typed current value of a {@link ConfigKey}. Once read, the value is read again at once when the current
 * configuration changes the key (or is replaced), so that {@link #setValue(String)} sees each change.
 * @param <T> the type of the value
 */
public class ConfigValue<T> {

    private final ConfigKey key;

    private String lastString;

    private T value;

    private boolean loaded;

    /**
     * Creates the value for a key.
     * @param key the key
     */
    public ConfigValue( ConfigKey key ) {
        this.key = key;
        synchronized( VALUES ) {
            VALUES.add( this );
        }
    }

    /**
     * @return the key of the value
     */
    public ConfigKey getConfigKey() {
        return key;
    }

    /**
     * @return the current value
     */
    public synchronized T get() {
        String current = ConfigurationManager.getInstance().getCurrent().get( key );
        if( !loaded || ( current == null ? lastString != null : !current.equals( lastString ) ) ) {
            loaded = true;
            lastString = current;
            setValue( current );
        }
        return value;
    }

    /**
     * Called when the string value changes.
     * @param strValue the new string value
     * @throws IllegalArgumentException if the value can not be converted
     */
    protected void setValue( String strValue ) throws IllegalArgumentException {
        value = convert( strValue );
    }

    /**
     * Converts the string value to the type of the key.
     * @param strValue the string value
     * @return the converted value
     * @throws IllegalArgumentException if the value can not be converted
     */
    @SuppressWarnings( "unchecked" )
    protected T convert( String strValue ) throws IllegalArgumentException {
        return (T)convert( strValue, key.getType() );
    }

    /**
     * Converts a string to the given type: numbers and booleans are parsed, a type with a static
     * valueOf(String) uses it, any other type is read as JSON.
     * @param strValue the string
     * @param type the type
     * @return the value, null for a null or empty number
     */
    static Object convert( String strValue, Class<?> type ) {
        if( type == null || type == String.class ) {
            return strValue;
        }
        if( strValue == null ) {
            return type == Boolean.class ? Boolean.FALSE : null;
        }
        String s = strValue.trim();
        if( type == Boolean.class ) {
            return Boolean.valueOf( s );
        }
        if( s.isEmpty() && Number.class.isAssignableFrom( type ) ) {
            return null;
        }
        if( type == Integer.class ) {
            return Integer.valueOf( s );
        }
        if( type == Long.class ) {
            return Long.valueOf( s );
        }
        if( type == Double.class ) {
            return Double.valueOf( s );
        }
        try {
            Method valueOf = type.getMethod( "valueOf", String.class );
            if( Modifier.isStatic( valueOf.getModifiers() ) && type.isAssignableFrom( valueOf.getReturnType() ) ) {
                return valueOf.invoke( null, strValue );
            }
        } catch( NoSuchMethodException e ) {
            // read as JSON
        } catch( ReflectiveOperationException e ) {
            throw new IllegalArgumentException( e );
        }
        return s.isEmpty() ? null : new Json().fromJson( s, type );
    }

    private static final java.util.Set<ConfigValue<?>> VALUES = java.util.Collections.newSetFromMap( new java.util.WeakHashMap<>() );

    /**
     * Reads the values of a changed key again if the configuration is the current one.
     * @param configuration the configuration that changed
     * @param key the changed key, null for all
     */
    static void changed( Configuration configuration, String key ) {
        if( !ConfigurationManager.getInstance().isCurrent( configuration ) ) {
            return;
        }
        java.util.List<ConfigValue<?>> values;
        synchronized( VALUES ) {
            values = new java.util.ArrayList<>( VALUES );
        }
        for( ConfigValue<?> value : values ) {
            if( value.loaded && ( key == null || value.key.getKey().equals( key ) ) ) {
                try {
                    value.get();
                } catch( RuntimeException e ) {
                    // the value is invalid; reading it reports that
                }
            }
        }
    }
}
