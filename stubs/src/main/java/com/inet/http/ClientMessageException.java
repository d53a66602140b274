/*
 * Stand-in for the host framework's ClientMessageException: an error whose message is meant for the
 * user of the client, shown as it is.
 */
package com.inet.http;

/**
 * An error with a message for the client's user.
 */
public class ClientMessageException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    /**
     * @param message the message for the user
     */
    public ClientMessageException( String message ) {
        super( message );
    }
}
