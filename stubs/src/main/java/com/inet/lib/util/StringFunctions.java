/*
 * Stand-in for the host framework's string helpers.
 */
package com.inet.lib.util;

/**
 * String helpers.
 */
public class StringFunctions {

    /**
     * @param str the string
     * @return whether the string is null or has no characters
     */
    public static boolean isEmpty( String str ) {
        return str == null || str.isEmpty();
    }
}
