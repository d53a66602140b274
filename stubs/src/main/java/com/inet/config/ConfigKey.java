/*
 * Stand-in for the host framework's configuration key: a named setting with a default value and a
 * value type. Keys register themselves, so that valueOf finds them by name.
 */
package com.inet.config;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A configuration key with its default and its value type.
 */
public class ConfigKey {

    private static final Map<String, ConfigKey> KEYS = new ConcurrentHashMap<>();

    /** The HTTP port the server listens on. */
    public static final ConfigKey LISTENER_PORT = new ConfigKey( "listener.port", "9000", Integer.class );

    /** The sender address of mails. */
    public static final ConfigKey MAIL_SENDER = new ConfigKey( "mail.sender", "", String.class );

    /** The SMTP host. */
    public static final ConfigKey MAIL_SMTPHOST = new ConfigKey( "mail.smtphost", "", String.class );

    /** The SMTP port. */
    public static final ConfigKey MAIL_SMTPPORT = new ConfigKey( "mail.smtpport", "25", Integer.class );

    /** The user name for the SMTP server, empty for none. */
    public static final ConfigKey MAIL_SMTPUSER = new ConfigKey( "mail.smtpuser", "", String.class );

    /** The password for the SMTP server. */
    public static final ConfigKey MAIL_SMTPPASSWORD = new ConfigKey( "mail.smtppassword", "", String.class );

    /** Whether the JDBC driver logs. */
    public static final ConfigKey LOG_DRIVER = new ConfigKey( "log.driver", "false", Boolean.class );

    /** The log file. */
    public static final ConfigKey LOG_FILE = new ConfigKey( "log.file", "", String.class );

    /** The log levels as JSON. */
    public static final ConfigKey LOG_LEVELS = new ConfigKey( "log.levels", "{}", String.class );

    /** Whether the system permissions are enabled. */
    public static final ConfigKey SYSTEMPERMISSION_ENABLED = new ConfigKey( "systempermission.enabled", "false", Boolean.class );

    /** The activated plug-ins as JSON. */
    public static final ConfigKey PLUGINS_ACTIVATED = new ConfigKey( "plugins.activated", "{}", String.class );

    /** The report repository. */
    public static final ConfigKey REPOSITORY = new ConfigKey( "repository", "", String.class );

    /** Whether the client's time zone is used. */
    public static final ConfigKey USE_CLIENT_TIMEZONE = new ConfigKey( "useclienttimezone", "false", Boolean.class );

    /** The authentication settings as JSON. */
    public static final ConfigKey AUTHENTICATION_SETTINGS = new ConfigKey( "authentication.settings", "[]", String.class );

    /** The language resource of the reports. */
    public static final ConfigKey LANGUAGE_RESOURCE = new ConfigKey( "language.resource", "", String.class );

    /** Whether a report is reloaded on each request. */
    public static final ConfigKey RELOAD_ON_NEW_REQUEST = new ConfigKey( "reload.on.new.request", "false", Boolean.class );

    /** Whether the row source cache is enabled. */
    public static final ConfigKey ROWSOURCE_CACHE_ENABLED = new ConfigKey( "rowsource.cache.enabled", "true", Boolean.class );

    /** The report cache type. */
    public static final ConfigKey CACHE_TYPE = new ConfigKey( "cache.type", "1", Integer.class );

    /** The page after which a report stops. */
    public static final ConfigKey STOP_AFTER_PAGE = new ConfigKey( "stop.after.page", "0", Integer.class );

    /** The row limit of a report. */
    public static final ConfigKey ROW_LIMIT = new ConfigKey( "row.limit", "0", Integer.class );

    private final String key;

    private final Class<?> type;

    private volatile String defaultValue;

    /**
     * Creates and registers a key.
     * @param key the name of the setting
     * @param defaultValue the default value
     * @param type the type of the value
     */
    public ConfigKey( String key, String defaultValue, Class<?> type ) {
        this.key = key;
        this.defaultValue = defaultValue;
        this.type = type;
        KEYS.put( key, this );
    }

    /**
     * Finds a registered key.
     * @param key the name of the setting
     * @return the key or null if none is registered under that name
     */
    public static ConfigKey valueOf( String key ) {
        return KEYS.get( key );
    }

    /**
     * @return the name of the setting
     */
    public String getKey() {
        return key;
    }

    /**
     * @return the default value
     */
    public String getDefault() {
        return defaultValue;
    }

    /**
     * Sets the default value.
     * @param defaultValue the new default
     */
    public void setDefault( String defaultValue ) {
        this.defaultValue = defaultValue;
    }

    /**
     * @return the type of the value
     */
    public Class<?> getType() {
        return type;
    }

    /**
     * Returns the current value of the current configuration, converted to the type of this key.
     * @param <T> the type of the value
     * @return the value
     */
    @SuppressWarnings( "unchecked" )
    public <T> T getCurrent() {
        String value = ConfigurationManager.getInstance().getCurrent().get( this );
        return (T)ConfigValue.convert( value, type );
    }
}
