/*
 * Sets up the server configuration at startup. setDefault only supplies fallback values for keys,
 * while config.put writes values into the current configuration. setDefaultProperties covers
 * plugin activation, permissions, the repository, log file and levels, add-on defaults, time zone,
 * authentication and user self-service options.
 */
package srv;

import com.inet.config.ConfigKey;
import com.inet.config.Configuration;
import com.inet.config.ConfigurationManager;
import com.inet.lib.json.Json;
import com.inet.logging.LogLevel;
import com.inet.logging.LogLevelsDefaults;

import java.util.HashMap;
import java.util.Map;

public class ConfigurationInitializer {

    public void initConfiguration() {
        setDefaultProperties();
    }

    /**
     * Resolves the key by name; when valueOf yields null, the default is skipped silently.
     */
    private static void setDefaultConfigValue(String key, String value) {
        ConfigKey configKey = ConfigKey.valueOf(key);
        if(configKey != null) {
            configKey.setDefault(value);
        }
    }
    
    public static void setDefaultProperties()
    {
        // Plugin names mapped to their default activation state, stored as JSON; datasource is
        // off.
        Map<String, Boolean> activated = new HashMap<>();
        activated.put("taskplanner", Boolean.TRUE );
        activated.put("taskplanner.reporting", Boolean.TRUE );
        activated.put("datasource", Boolean.FALSE );
        activated.put("collaboration", Boolean.TRUE );

        ConfigKey.SYSTEMPERMISSION_ENABLED.setDefault( "true" );
        ConfigKey.PLUGINS_ACTIVATED.setDefault( new Json().toJson( activated ) );
        ConfigKey.REPOSITORY.setDefault( "attachment:" );

        Configuration config = ConfigurationManager.getInstance().getCurrent();
        // In recovery mode the permission setting is only a default, not written into the current
        // configuration.
        if( !ConfigurationManager.isRecoveryMode() )
        {
            config.put( ConfigKey.SYSTEMPERMISSION_ENABLED, "true" );
        }

        ConfigKey.LOG_FILE.setDefault( "srvlog.txt" );
        // The file name is stored only when none is set, so an existing log file setting is kept.
        String logfile = config.get( ConfigKey.LOG_FILE.getKey() );
        if( logfile == null )
        {
            config.put(ConfigKey.LOG_FILE, "srvlog.txt");
        }

        // Anonymous LogLevelsDefaults subclass whose initializer block adds levels for three
        // logger names before the map is serialized to JSON.
        ConfigKey.LOG_LEVELS.setDefault( new Json().toJson( new LogLevelsDefaults() {
            {
                put( "Reporting", LogLevel.ERROR.getValue() );
                put( "Config", LogLevel.INFO.getValue() );
                put( "HelpDesk", LogLevel.INFO.getValue() );
            }
        } ) );

        // define the default properties for the plugins
        new AddonsInitializer().initializeAddons();

        ConfigKey.USE_CLIENT_TIMEZONE.setDefault( "true" );

        ConfigKey.AUTHENTICATION_SETTINGS.setDefault( "[{'provider':'system'}]" );

        // Looked up by string through setDefaultConfigValue, so these defaults apply only if the
        // keys exist.
        setDefaultConfigValue( "usersandgroups.deleteusersinmanager", "false" );
        setDefaultConfigValue( "usersandgroups.usercandeactivatethemself", "false" );
        setDefaultConfigValue( "usersandgroups.usercandeletethemself", "false" );
    }
}
