/*
 * Stand-in for the host framework's logger: writes to standard error with a level filter.
 */
package com.inet.logging;

import java.io.PrintStream;

/**
 * A named logger.
 */
public class Logger {

    private final String name;

    private final PrintStream out;

    private volatile LogLevel level = LogLevel.INFO;

    /**
     * Creates a logger.
     * @param name the name
     * @param out where it writes
     */
    Logger( String name, PrintStream out ) {
        this.name = name;
        this.out = out;
    }

    /**
     * Sets the level.
     * @param level the least level that is written
     */
    public void setLevel( LogLevel level ) {
        this.level = level;
    }

    /**
     * @return whether debug output is written
     */
    public boolean isDebug() {
        return level.getValue() >= LogLevel.DEBUG.getValue();
    }

    /**
     * @param msg the message or throwable
     */
    public void fatal( Object msg ) {
        log( LogLevel.FATAL, msg );
    }

    /**
     * @param msg the message or throwable
     */
    public void error( Object msg ) {
        log( LogLevel.ERROR, msg );
    }

    /**
     * @param msg the message or throwable
     */
    public void warn( Object msg ) {
        log( LogLevel.WARN, msg );
    }

    /**
     * @param msg the message or throwable
     */
    public void info( Object msg ) {
        log( LogLevel.INFO, msg );
    }

    /**
     * @param msg the message or throwable
     */
    public void debug( Object msg ) {
        log( LogLevel.DEBUG, msg );
    }

    private void log( LogLevel msgLevel, Object msg ) {
        if( msgLevel.getValue() > level.getValue() ) {
            return;
        }
        synchronized( out ) {
            out.println( "[" + name + "] " + msgLevel + ": " + ( msg instanceof Throwable ? "" : msg ) );
            if( msg instanceof Throwable ) {
                ( (Throwable)msg ).printStackTrace( out );
            }
        }
    }
}
