package com.inet.helpdesk.plugin;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import com.inet.config.ConfigKey;
import com.inet.config.Configuration;
import com.inet.config.ConfigurationMigrator;
import com.inet.lib.json.Json;

/**
 * Migrator for the ids of the plug-ins in the stored settings. Plug-in ids are lower case (as the plug-in's own
 * "helpdesk" and all the ids it depends on); an id that the activation setting ({@link ConfigKey#PLUGINS_ACTIVATED})
 * stores in another case is stored in lower case. Where both forms are stored, the lower case entry is kept.
 */
public class PluginsIdMigrator implements ConfigurationMigrator
{
    /**
     * Brings the plug-in ids of the activation setting to lower case; a setting without such ids stays untouched.
     */
    @Override
    public void migrate( Configuration config )
    {
        String json = config.getProperties().getProperty( ConfigKey.PLUGINS_ACTIVATED.getKey() );
        if( json == null || json.isBlank() )
        {
            return;
        }
        Map<?, ?> activated = new Json().fromJson( json, Map.class );
        if( activated == null )
        {
            return;
        }
        Map<String, Object> migrated = new LinkedHashMap<>();
        boolean changed = false;
        for( Map.Entry<?, ?> entry : activated.entrySet() )
        {
            String id = String.valueOf( entry.getKey() );
            String lowerCaseId = id.toLowerCase( Locale.ROOT );
            if( !lowerCaseId.equals( id ) )
            {
                changed = true;
                if( activated.containsKey( lowerCaseId ) )
                {
                    continue;
                }
            }
            migrated.put( lowerCaseId, entry.getValue() );
        }
        if( changed )
        {
            config.put( ConfigKey.PLUGINS_ACTIVATED, new Json().toJson( migrated ) );
        }
    }
}
