/*
 * Stand-in for the host framework's ConfigStructureSettings: the values a provider builds and
 * validates with: the stored configuration, the values the client changed (a page's fields, or
 * the fields of a row dialog) and the client's locale.
 */
package com.inet.config.structure.provider;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import com.inet.config.ConfigKey;
import com.inet.config.Configuration;
import com.inet.lib.json.Json;

/**
 * The stored and the changed values.
 */
public class ConfigStructureSettings {

    private final Configuration       configuration;

    private final Map<String, String> changed;

    private final Locale              locale;

    /**
     * @param configuration the stored configuration
     * @param changed the values the client changed, by key
     * @param locale the client's locale
     */
    public ConfigStructureSettings( Configuration configuration, Map<String, String> changed, Locale locale ) {
        this.configuration = configuration;
        this.changed = new HashMap<>( changed );
        this.locale = locale;
    }

    /**
     * @return the client's locale
     */
    public Locale getLocale() {
        return locale;
    }

    /**
     * @param key the key
     * @return the changed value, else the stored one
     */
    public String getValue( String key ) {
        return changed.containsKey( key ) ? changed.get( key ) : getOriginalValue( key );
    }

    /**
     * @param key the key
     * @return the changed value, else the stored one
     */
    public String getValue( ConfigKey key ) {
        return changed.containsKey( key.getKey() ) ? changed.get( key.getKey() ) : getOriginalValue( key );
    }

    /**
     * @param key the key
     * @return the stored value (or the default of a known key)
     */
    public String getOriginalValue( String key ) {
        return configuration.get( key );
    }

    /**
     * @param key the key
     * @return the stored value, else the key's default
     */
    public String getOriginalValue( ConfigKey key ) {
        return configuration.get( key );
    }

    /**
     * @param key the key
     * @return the value the client changed, null if it did not change it
     */
    public String getChangedValue( String key ) {
        return changed.get( key );
    }

    /**
     * @param key the key
     * @return the value the client changed, null if it did not change it
     */
    public String getChangedValue( ConfigKey key ) {
        return changed.get( key.getKey() );
    }

    /**
     * Reads the changed value as JSON.
     * @param <T> the type of the result
     * @param key the key
     * @param type the class of the result; String gives the text as it is
     * @return the changed value, null if the client did not change it
     */
    @SuppressWarnings( "unchecked" )
    public <T> T getChangedValue( String key, Class<T> type ) {
        String value = changed.get( key );
        if( value == null || type == String.class ) {
            return (T)value;
        }
        return new Json().fromJson( value, (Type)type );
    }

    /**
     * Reads the changed value as JSON.
     * @param <T> the type of the result
     * @param key the key
     * @param type the class of the result; String gives the text as it is
     * @return the changed value, null if the client did not change it
     */
    public <T> T getChangedValue( ConfigKey key, Class<T> type ) {
        return getChangedValue( key.getKey(), type );
    }
}
