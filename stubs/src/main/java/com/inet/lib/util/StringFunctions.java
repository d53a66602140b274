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

    /**
     * @param error an error
     * @return a message for the user: the message of the error or of its first cause that has one,
     *         else the name of the error's class
     */
    public static String getUserFriendlyErrorMessage( Throwable error ) {
        for( Throwable t = error; t != null; t = t.getCause() ) {
            if( !isEmpty( t.getMessage() ) ) {
                return t.getMessage();
            }
        }
        return error == null ? "" : error.getClass().getSimpleName();
    }
}
