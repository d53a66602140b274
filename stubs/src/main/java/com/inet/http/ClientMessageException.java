/*
 * Stand-in for the host framework's ClientMessageException: an error whose message is shown to
 * the user as it is.
 */
package com.inet.http;

/**
 * An error with a message for the client.
 */
public class ClientMessageException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    /**
     * @param message the message shown to the user
     */
    public ClientMessageException( String message ) {
        super( message );
    }
}
