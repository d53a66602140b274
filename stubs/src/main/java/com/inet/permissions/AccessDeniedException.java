/*
 * Stand-in for the host framework's AccessDeniedException: the current user lacks the right for
 * what was asked. The start answers it with status 403 and its message.
 */
package com.inet.permissions;

/**
 * The current user may not do what was asked.
 */
public class AccessDeniedException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    /**
     * Creates the exception with a general message.
     */
    public AccessDeniedException() {
        super( "Access denied." );
    }

    /**
     * @param message the message shown to the user
     */
    public AccessDeniedException( String message ) {
        super( message );
    }
}
