/*
 * Stand-in for the host framework's ConfigurationManager: it holds the current configuration,
 * which the start reads from the settings file, and runs the configuration migrators on it; what a
 * migrator changes is written to the settings file.
 */
package com.inet.config;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.prefs.BackingStoreException;

import com.inet.logging.LogManager;

/**
 * Holds the current configuration.
 */
public class ConfigurationManager {

    /** The name of the default configuration. */
    public static String NAME_DEFAULT = "Default";

    private static final ConfigurationManager INSTANCE = new ConfigurationManager();

    private Configuration current;

    private final List<ConfigurationMigrator> migrators = new CopyOnWriteArrayList<>();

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
    public void setCurrent( Configuration configuration ) {
        synchronized( this ) {
            current = configuration;
            if( configuration != null ) {
                migrators.forEach( m -> migrate( m, configuration ) );
            }
        }
        if( configuration != null ) {
            ConfigValue.changed( configuration, null );
        }
    }

    /**
     * Adds a migrator: it migrates the current configuration at once (if one is set) and every
     * configuration that is set later; a configuration it changes is written to its settings file.
     * @param migrator the migrator
     */
    public synchronized void addConfigurationMigrator( ConfigurationMigrator migrator ) {
        migrators.add( migrator );
        if( current != null ) {
            migrate( migrator, current );
        }
    }

    /**
     * Runs a migrator on a configuration and writes the configuration if the migrator changed it.
     */
    private static void migrate( ConfigurationMigrator migrator, Configuration configuration ) {
        Properties before = configuration.getProperties();
        migrator.migrate( configuration );
        if( !before.equals( configuration.getProperties() ) ) {
            try {
                configuration.flush();
            } catch( BackingStoreException e ) {
                LogManager.getConfigLogger().error( e );
            }
        }
    }

    /**
     * Returns the configuration of a name; this host keeps one configuration only.
     * @param name the name of the configuration
     * @return the current configuration
     */
    public Configuration get( String name ) {
        return getCurrent();
    }

    /**
     * @return the name of the configuration that recovery mode works on, null outside recovery mode
     *         (always, as this host has none)
     */
    public static String getRecoveryConfiguration() {
        return null;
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
     * @param scope the scope of a configuration ({@link Configuration#getScope()})
     * @return whether a configuration of the scope can be written
     */
    public static boolean isWriteable( int scope ) {
        return scope != Configuration.SCOPE_READONLY_FILE;
    }

    /**
     * @param configuration a configuration
     * @return whether it is the current one
     */
    synchronized boolean isCurrent( Configuration configuration ) {
        return current == configuration;
    }
}
