package com.inet.helpdesk.core;

import com.inet.logging.LogManager;
import com.inet.logging.Logger;

/**
 * The logger of the HelpDesk server.
 */
public class HDLogger {

    /**
     * The logger that all messages of the HelpDesk server go to.
     */
    public static final Logger LOG = LogManager.getLogger( "HelpDesk" );

    /**
     * @param msg the message or throwable
     */
    public static void fatal( Object msg ) {
        LOG.fatal( msg );
    }

    /**
     * @param msg the message or throwable
     */
    public static void error( Object msg ) {
        LOG.error( msg );
    }

    /**
     * @param msg the message or throwable
     */
    public static void warn( Object msg ) {
        LOG.warn( msg );
    }

    /**
     * @param msg the message or throwable
     */
    public static void info( Object msg ) {
        LOG.info( msg );
    }

    /**
     * @param msg the message or throwable
     */
    public static void debug( Object msg ) {
        LOG.debug( msg );
    }
}
