/*
 * Stand-in for the host framework's logger of the HTML editor: writes to the application log.
 */
package com.inet.html.utils;

import com.inet.logging.LogManager;

/**
 * The log of the HTML editor.
 */
public class Logger {

    /**
     * Logs an error.
     * @param error the error
     */
    public static void error( Throwable error ) {
        LogManager.getApplicationLogger().error( error );
    }
}
