/*
 * Stand-in for the host framework's Base64 helper of its HTML library; it hands on to
 * java.util.Base64.
 */
package com.inet.html.utils;

/**
 * Base64 encoding.
 */
public class Base64 {

    /**
     * @param data the bytes
     * @return the bytes in Base64, without line breaks
     */
    public static String encodeBytes( byte[] data ) {
        return java.util.Base64.getEncoder().encodeToString( data );
    }
}
