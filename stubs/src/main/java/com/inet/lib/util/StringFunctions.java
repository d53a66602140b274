/*
 * Stand-in for the host framework's StringFunctions: small string helpers.
 */
package com.inet.lib.util;

/**
 * String helpers.
 */
public class StringFunctions {

    /**
     * @param value the string
     * @return whether the string is null or has no characters
     */
    public static boolean isEmpty( String value ) {
        return value == null || value.isEmpty();
    }
}
