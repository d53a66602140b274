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
     * Encodes the characters that have a meaning in HTML (&amp;, &lt;, &gt;, " and ').
     * @param str the text, null gives ""
     * @return the text for HTML
     */
    public static String encodeHTML( String str ) {
        if( str == null ) {
            return "";
        }
        StringBuilder sb = new StringBuilder( str.length() );
        for( char ch : str.toCharArray() ) {
            switch( ch ) {
                case '&':
                    sb.append( "&amp;" );
                    break;
                case '<':
                    sb.append( "&lt;" );
                    break;
                case '>':
                    sb.append( "&gt;" );
                    break;
                case '"':
                    sb.append( "&quot;" );
                    break;
                case '\'':
                    sb.append( "&#39;" );
                    break;
                default:
                    sb.append( ch );
            }
        }
        return sb.toString();
    }
}
