/*
 * Stand-in for the host framework's ConfigurationManager: it holds the current configuration,
 * which the start reads from the settings file.
 */
package com.inet.config;

import java.io.IOException;
import java.io.UncheckedIOException;

/**
 * Holds the current configuration.
 */
public class ConfigurationManager {

    /** The name of the default configuration. */
    public static String NAME_DEFAULT = "Default";

    private static final ConfigurationManager INSTANCE = new ConfigurationManager();

    private Configuration current;

    /**
     * @return the instance
     */
    public static ConfigurationManager getInstance() {
        return INSTANCE;
    }

    /**
     * @return the current configuration; an empty one held in memory until the start sets one
     */
    public synchronized Configuration getCurrent() {
        if( current == null ) {
            try {
                current = new Configuration( null );
            } catch( IOException e ) {
                throw new UncheckedIOException( e );
            }
        }
        return current;
    }

    /**
     * Sets the current configuration.
     * @param configuration the configuration
     */
    public synchronized void setCurrent( Configuration configuration ) {
        current = configuration;
    }

    /**
     * @return whether the server runs in recovery mode; this host has none
     */
    public static boolean isRecoveryMode() {
        return false;
    }

    /**
     * @return whether the server runs as help center only; this host does not
     */
    public static boolean isHelpCenterMode() {
        return false;
    }

    /**
     * @return the name of the configuration used in recovery mode; this host has none, so null
     */
    public static String getRecoveryConfiguration() {
        return null;
    }

    /**
     * @param name the name of a configuration
     * @return the configuration of that name: this host has only the current one, named {@link #NAME_DEFAULT}; null
     *         for any other name
     */
    public Configuration get( String name ) {
        return NAME_DEFAULT.equals( name ) ? getCurrent() : null;
    }
}
