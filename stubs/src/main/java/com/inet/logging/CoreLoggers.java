/*
 * Stand-in for the host framework's CoreLoggers: the loggers a core plug-in adds to the server's
 * log settings. Each added logger gets the level that the log levels setting names for it.
 */
package com.inet.logging;

import java.util.Map;

import com.inet.config.ConfigKey;
import com.inet.config.ConfigurationManager;
import com.inet.lib.json.Json;

/**
 * The loggers of the core plug-ins.
 */
public class CoreLoggers {

    /**
     * Adds loggers; each gets the level that the log levels setting ({@link ConfigKey#LOG_LEVELS}, JSON
     * of logger name to level value) names for it, if it names one.
     * @param names the names of the loggers
     */
    public static void addLoggers( String[] names ) {
        Map<?, ?> levels = null;
        String json = ConfigurationManager.getInstance().getCurrent().get( ConfigKey.LOG_LEVELS );
        if( json != null && !json.isBlank() ) {
            levels = new Json().fromJson( json, Map.class );
        }
        for( String name : names ) {
            Object level = levels == null ? null : levels.get( name );
            if( level instanceof Number ) {
                for( LogLevel logLevel : LogLevel.values() ) {
                    if( logLevel.getValue() == ( (Number)level ).intValue() ) {
                        LogManager.getLogger( name ).setLevel( logLevel );
                    }
                }
            }
        }
    }
}
