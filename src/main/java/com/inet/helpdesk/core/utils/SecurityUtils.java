package com.inet.helpdesk.core.utils;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * Encodes and decodes the passwords that are stored in the configuration (mail accounts, LDAP
 * connections), so that they do not stand there as plain text.
 */
public class SecurityUtils
{
    private static final char MARKER = 1;

    private static final int  MASK   = 0x24;

    /**
     * Encodes a password for storing: a marker character, the masked characters, all in Base64.
     * {@link #decodePassword(String)} (and EmailAccount.getPasswordDecoded) read it back.
     * @param password the plain password
     * @return the encoded password
     */
    public static String encodePassword( char[] password )
    {
        char[] c = new char[password.length + 1];
        c[0] = MARKER;
        for( int i = 0; i < password.length; i++ )
        {
            c[i + 1] = (char)( password[i] ^ MASK );
        }
        return Base64.getEncoder().encodeToString( new String( c ).getBytes( StandardCharsets.UTF_8 ) );
    }

    /**
     * Decodes a stored password: the form of {@link #encodePassword(char[])}, or the older form
     * without Base64 and without the marker.
     * @param encoded the stored password, may be null
     * @return the plain password, empty for null or empty
     */
    public static String decodePassword( String encoded )
    {
        if( encoded == null || encoded.isEmpty() )
        {
            return "";
        }
        String pwd = encoded;
        try
        {
            pwd = new String( Base64.getDecoder().decode( encoded.getBytes( StandardCharsets.UTF_8 ) ), StandardCharsets.UTF_8 );
        }
        catch( IllegalArgumentException ex )
        {
            // not Base64: the older form
        }
        if( !pwd.isEmpty() && pwd.charAt( 0 ) == MARKER )
        {
            char[] c = pwd.toCharArray();
            for( int i = 1; i < c.length; i++ )
            {
                c[i] ^= MASK;
            }
            return new String( c, 1, c.length - 1 );
        }
        byte[] b = pwd.getBytes( StandardCharsets.UTF_8 );
        for( int i = 0; i < b.length; i++ )
        {
            b[i] ^= MASK;
        }
        return new String( b, StandardCharsets.UTF_8 );
    }
}
