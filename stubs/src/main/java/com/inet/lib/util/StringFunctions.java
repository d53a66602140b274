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
     * Encodes the characters that have a meaning in HTML (&amp;, &lt;, &gt; and the quote) as entities.
     * @param text the text, may be null
     * @param lineBreaksToBr whether line breaks also become &lt;br&gt; tags
     * @return the encoded text, null for null
     */
    public static String encodeHTML( String text, boolean lineBreaksToBr ) {
        if( text == null ) {
            return null;
        }
        StringBuilder sb = new StringBuilder( text.length() + 16 );
        for( int i = 0; i < text.length(); i++ ) {
            char ch = text.charAt( i );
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
                case '\n':
                    sb.append( lineBreaksToBr ? "<br>" : "\n" );
                    break;
                default:
                    sb.append( ch );
            }
        }
        return sb.toString();
    }

    /**
     * Encodes the characters that have a meaning in HTML.
     * @param str the text, null gives ""
     * @return the text for HTML
     */
    public static String encodeHTML( String str ) {
        return str == null ? "" : encodeHTML( str, false );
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
