/*
 * Stand-in for the host framework's LogManager: named loggers writing to standard error.
 */
package com.inet.logging;

import java.io.PrintStream;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Hands out the loggers.
 */
public class LogManager {

    private static final Map<String, Logger> LOGGERS = new ConcurrentHashMap<>();

    /**
     * @param name the name of the logger
     * @return the logger
     */
    public static Logger getLogger( String name ) {
        return LOGGERS.computeIfAbsent( name, n -> new Logger( n, System.err ) );
    }

    /**
     * @return the logger of the application
     */
    public static Logger getApplicationLogger() {
        return getLogger( "Application" );
    }

    /**
     * @return the logger of the configuration
     */
    public static Logger getConfigLogger() {
        return getLogger( "Config" );
    }

    /**
     * @return the stream the loggers write to
     */
    public static PrintStream getLogStream() {
        return System.err;
    }
}
