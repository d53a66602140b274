/*
 * Stand-in for the host framework's PersistenceException: an unchecked exception for a failed access to stored data,
 * with an optional error code.
 */
package com.inet.error;

/**
 * A failed access to stored data.
 */
public class PersistenceException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    private final Enum<?>     errorCode;

    /**
     * @param cause the cause
     */
    public PersistenceException( Throwable cause ) {
        this( cause, null );
    }

    private PersistenceException( Throwable cause, Enum<?> errorCode ) {
        super( cause );
        this.errorCode = errorCode;
    }

    /**
     * @param cause the cause
     * @param errorCode the error code
     * @return the exception
     */
    public static PersistenceException createWithCode( Throwable cause, Enum<?> errorCode ) {
        return new PersistenceException( cause, errorCode );
    }

    /**
     * @return the error code, null if none was given
     */
    public Enum<?> getErrorCode() {
        return errorCode;
    }
}
