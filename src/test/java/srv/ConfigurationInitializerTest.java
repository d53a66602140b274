/*
 * Tests the defaults that ConfigurationInitializer.setDefaultProperties writes. The test installs
 * an empty Configuration as the current one and records the defaults of KEYS. After the call it
 * reads the values from that configuration and from the keys. restore puts the recorded defaults
 * and the previous configuration back, so later tests see the earlier state.
 */
package srv;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import com.inet.config.ConfigKey;
import com.inet.config.Configuration;
import com.inet.config.ConfigurationManager;
import com.inet.helpdesk.config.AddonConfigList;
import com.inet.helpdesk.config.HDConfigKeys;
import com.inet.lib.json.Json;

class ConfigurationInitializerTest {

    /**
     * The keys whose defaults the call may change, and which restore resets.
     */
    private static final List<ConfigKey> KEYS = List.of( ConfigKey.SYSTEMPERMISSION_ENABLED, ConfigKey.PLUGINS_ACTIVATED, ConfigKey.REPOSITORY, ConfigKey.LOG_FILE,
                                                         ConfigKey.LOG_LEVELS, ConfigKey.USE_CLIENT_TIMEZONE, ConfigKey.AUTHENTICATION_SETTINGS, HDConfigKeys.ADDON_CONFIGS );

    private final Map<ConfigKey, String> defaults = new HashMap<>();

    /**
     * Taken when the test instance is created, before the test replaces the current configuration.
     */
    private final Configuration before = ConfigurationManager.getInstance().getCurrent();

    @AfterEach
    void restore() {
        // Only keys recorded by the test are reset. If the test fails before recording them, the
        // map is empty.
        defaults.forEach( ConfigKey::setDefault );
        ConfigurationManager.getInstance().setCurrent( before );
    }

    @Test
    void defaultPropertiesAreSetAtStart() throws Exception {
        KEYS.forEach( k -> defaults.put( k, k.getDefault() ) );
        Configuration config = new Configuration( null );
        ConfigurationManager.getInstance().setCurrent( config );

        ConfigurationInitializer.setDefaultProperties();

        assertEquals( "true", config.getProperties().getProperty( ConfigKey.SYSTEMPERMISSION_ENABLED.getKey() ) );
        Map<?, ?> activated = new Json().fromJson( config.get( ConfigKey.PLUGINS_ACTIVATED ), Map.class );
        // The activated plug-ins and log levels are JSON maps. Their numbers parse as Double, so
        // the levels compare as 4.0 and 2.0.
        assertEquals( Boolean.FALSE, activated.get( "datasource" ) );
        assertEquals( Boolean.TRUE, activated.get( "taskplanner" ) );
        Map<?, ?> levels = new Json().fromJson( config.get( ConfigKey.LOG_LEVELS ), Map.class );
        assertEquals( 4.0, levels.get( "HelpDesk" ) );
        assertEquals( 2.0, levels.get( "Reporting" ) );
        assertEquals( "srvlog.txt", config.get( ConfigKey.LOG_FILE ) );
        assertEquals( "attachment:", config.get( ConfigKey.REPOSITORY ) );
        // These two are read through getCurrent on the key, not from config directly.
        assertEquals( Boolean.TRUE, ConfigKey.USE_CLIENT_TIMEZONE.getCurrent() );
        AddonConfigList addons = HDConfigKeys.ADDON_CONFIGS.getCurrent();
        assertTrue( addons.isEmpty() );
    }
}
