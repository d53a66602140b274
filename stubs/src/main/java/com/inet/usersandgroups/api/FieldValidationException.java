/*
 * Stand-in for the host framework's FieldValidationException: a value that a field refuses.
 */
package com.inet.usersandgroups.api;

/**
 * Thrown when a value is not valid for a field.
 */
public class FieldValidationException extends IllegalArgumentException {

    private static final long serialVersionUID = 1L;

    /**
     * @param message why the value is refused
     */
    public FieldValidationException( String message ) {
        super( message );
    }

    /**
     * @param message why the value is refused
     * @param cause the refusal this one wraps
     */
    public FieldValidationException( String message, Throwable cause ) {
        super( message, cause );
    }
}
