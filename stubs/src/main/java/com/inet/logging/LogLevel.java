/*
 * Stand-in for the host framework's log levels.
 */
package com.inet.logging;

/**
 * The log levels, from the fewest to the most messages.
 */
public enum LogLevel {
    /** nothing */
    OFF( 0 ),
    /** fatal errors */
    FATAL( 1 ),
    /** errors */
    ERROR( 2 ),
    /** warnings */
    WARN( 3 ),
    /** information */
    INFO( 4 ),
    /** debug output */
    DEBUG( 5 );

    private final int value;

    LogLevel( int value ) {
        this.value = value;
    }

    /**
     * @return the numeric value
     */
    public int getValue() {
        return value;
    }
}
