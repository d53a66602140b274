/*
 * Stand-in for the host framework's EncodingFunctions: URL path encoding.
 */
package com.inet.lib.util;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Encoding helpers.
 */
public class EncodingFunctions {

    private static final String PATH_CHARS = "-._~!$&'()*+,;=:@/";

    /**
     * Percent-encodes the characters of a URL path that may not stand in it as they are (UTF-8);
     * "/" stays.
     * @param path the path
     * @return the encoded path
     */
    public static String encodeUrlPath( String path ) {
        StringBuilder sb = new StringBuilder();
        for( byte b : path.getBytes( StandardCharsets.UTF_8 ) ) {
            char c = (char)( b & 0xFF );
            if( ( c >= 'a' && c <= 'z' ) || ( c >= 'A' && c <= 'Z' ) || ( c >= '0' && c <= '9' ) || PATH_CHARS.indexOf( c ) >= 0 ) {
                sb.append( c );
            } else {
                sb.append( '%' ).append( Character.toUpperCase( Character.forDigit( c >> 4, 16 ) ) )
                  .append( Character.toUpperCase( Character.forDigit( c & 0xF, 16 ) ) );
            }
        }
        return sb.toString();
    }

    /**
     * Decodes the percent escapes of a URL path (UTF-8); "+" stays.
     * @param path the encoded path
     * @return the decoded path
     * @throws IllegalArgumentException if an escape is not complete
     */
    public static String decodeUrlPath( String path ) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] bytes = path.getBytes( StandardCharsets.UTF_8 );
        for( int i = 0; i < bytes.length; i++ ) {
            if( bytes[i] == '%' ) {
                if( i + 2 >= bytes.length ) {
                    throw new IllegalArgumentException( "Incomplete escape in " + path );
                }
                out.write( Integer.parseInt( new String( bytes, i + 1, 2, StandardCharsets.US_ASCII ), 16 ) );
                i += 2;
            } else {
                out.write( bytes[i] );
            }
        }
        return new String( out.toByteArray(), StandardCharsets.UTF_8 );
    }
}
