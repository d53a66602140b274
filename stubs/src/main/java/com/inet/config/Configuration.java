/*
 * Stand-in for the host framework's Configuration: the settings of the server, read from the
 * settings file that the start names, and written back to it on flush.
 */
package com.inet.config;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;
import java.util.prefs.BackingStoreException;

/**
 * A set of settings.
 */
public class Configuration {

    private final Properties properties = new Properties();

    private final Path file;

    /**
     * Creates a configuration backed by a properties file.
     * @param file the file, or null for a configuration held in memory only
     * @throws IOException if the file can not be read
     */
    public Configuration( Path file ) throws IOException {
        this.file = file;
        if( file != null && Files.exists( file ) ) {
            try( InputStream in = Files.newInputStream( file ) ) {
                properties.load( in );
            }
        }
    }

    /**
     * Returns the stored value, or the default of the key if none is stored.
     * @param key the key
     * @return the value
     */
    public String get( ConfigKey key ) {
        String value = properties.getProperty( key.getKey() );
        return value != null ? value : key.getDefault();
    }

    /**
     * Returns the stored value; unlike {@link #get(ConfigKey)} no default, so that a caller can tell
     * an unset setting (the first commit's callers test it for null).
     * @param key the name of the setting
     * @return the value or null if none is stored
     */
    public String get( String key ) {
        return properties.getProperty( key );
    }

    /**
     * Returns the stored value, or the given default if none is stored.
     * @param key the name of the setting
     * @param defaultValue the value if none is stored
     * @return the value
     */
    public String get( String key, String defaultValue ) {
        String value = properties.getProperty( key );
        return value != null ? value : defaultValue;
    }

    /**
     * Stores a value; null removes it.
     * @param key the name of the setting
     * @param value the value
     */
    public void put( String key, String value ) {
        if( value == null ) {
            properties.remove( key );
        } else {
            properties.setProperty( key, value );
        }
        ConfigValue.changed( this, key );
    }

    /**
     * Stores a value; null removes it.
     * @param key the key
     * @param value the value
     */
    public void put( ConfigKey key, String value ) {
        put( key.getKey(), value );
    }

    /**
     * @return a copy of the stored settings
     */
    public Properties getProperties() {
        Properties copy = new Properties();
        copy.putAll( properties );
        return copy;
    }

    /**
     * Writes the settings back to the file.
     * @throws BackingStoreException if the file can not be written
     */
    public void flush() throws BackingStoreException {
        if( file == null ) {
            return;
        }
        try( OutputStream out = Files.newOutputStream( file ) ) {
            properties.store( out, null );
        } catch( IOException e ) {
            throw new BackingStoreException( e );
        }
    }

    /** The scope of a configuration held in memory only. */
    public static final int SCOPE_MEMORY        = 0;

    /** The scope of a configuration backed by a settings file the server may write. */
    public static final int SCOPE_FILE          = 1;

    /** The scope of a configuration backed by a settings file the server may not write. */
    public static final int SCOPE_READONLY_FILE = 2;

    /**
     * @return where the settings are kept: {@link #SCOPE_MEMORY}, {@link #SCOPE_FILE} or {@link #SCOPE_READONLY_FILE}
     */
    public int getScope() {
        if( file == null ) {
            return SCOPE_MEMORY;
        }
        return Files.exists( file ) && !Files.isWritable( file ) ? SCOPE_READONLY_FILE : SCOPE_FILE;
    }
}
