/*
 * Stand-in for the host framework's JsonException: JSON text that can not be read.
 */
package com.inet.lib.json;

/**
 * Thrown when JSON text can not be read.
 */
public class JsonException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    /**
     * @param cause the cause
     */
    public JsonException( Throwable cause ) {
        super( cause.getMessage(), cause );
    }
}
