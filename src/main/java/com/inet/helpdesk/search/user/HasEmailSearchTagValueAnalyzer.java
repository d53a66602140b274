package com.inet.helpdesk.search.user;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * Reads the value of the user search token "hasemail": "1", "true" or "yes" asks for users with an
 * email address, "0", "false" or "no" for users without one; case does not matter.
 */
public class HasEmailSearchTagValueAnalyzer
{
    private static final List<String> YES = Arrays.asList( "1", "true", "yes" );

    private static final List<String> NO  = Arrays.asList( "0", "false", "no" );

    /**
     * @param value the value of the token
     * @return whether it is one of the values the token understands
     */
    public boolean isValid( String value )
    {
        String v = normalize( value );
        return YES.contains( v ) || NO.contains( v );
    }

    /**
     * @param value a valid value of the token
     * @return "1" for a value that asks for users with an email address, else "0"
     */
    public String createStandardizedValueFor( String value )
    {
        return YES.contains( normalize( value ) ) ? "1" : "0";
    }

    private static String normalize( String value )
    {
        return value == null ? "" : value.trim().toLowerCase( Locale.ROOT );
    }
}
