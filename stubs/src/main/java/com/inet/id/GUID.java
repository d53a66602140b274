/*
 * Stand-in for the host framework's GUID: a globally unique id of 25 lower-case letters and
 * digits, compared by its string form.
 */
package com.inet.id;

import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

/**
 * A globally unique id.
 */
public final class GUID implements Serializable, Comparable<GUID> {

    private static final long         serialVersionUID = 1L;

    private static final char[]       CHARS            = "abcdefghijklmnopqrstuvwxyz0123456789".toCharArray();

    private static final SecureRandom RANDOM           = new SecureRandom();

    private final String              id;

    /**
     * Creates a GUID from its string form.
     * @param id the string form
     */
    public GUID( String id ) {
        if( id == null || id.isEmpty() ) {
            throw new IllegalArgumentException( "empty GUID" );
        }
        this.id = id;
    }

    /**
     * Parses a GUID.
     * @param id the string form
     * @return the GUID, or null for null
     */
    public static GUID valueOf( String id ) {
        return id == null ? null : new GUID( id );
    }

    /**
     * @return a new random GUID
     */
    public static GUID generateNew() {
        byte[] bytes = new byte[25];
        RANDOM.nextBytes( bytes );
        return fromBytes( bytes );
    }

    /**
     * Creates a GUID that is always the same for the same text.
     * @param text the text
     * @return the GUID
     */
    public static GUID generateFor( String text ) {
        try {
            return fromBytes( MessageDigest.getInstance( "SHA-256" ).digest( text.getBytes( StandardCharsets.UTF_8 ) ) );
        } catch( NoSuchAlgorithmException e ) {
            throw new IllegalStateException( e );
        }
    }

    /**
     * Creates a GUID that is always the same for the same number.
     * @param number the number
     * @return the GUID
     */
    public static GUID generateFor( int number ) {
        return generateFor( Integer.toString( number ) );
    }

    private static GUID fromBytes( byte[] bytes ) {
        StringBuilder sb = new StringBuilder( 25 );
        for( int i = 0; i < 25; i++ ) {
            sb.append( CHARS[( bytes[i] & 0xff ) % CHARS.length] );
        }
        return new GUID( sb.toString() );
    }

    @Override
    public String toString() {
        return id;
    }

    @Override
    public boolean equals( Object obj ) {
        return obj instanceof GUID && ( (GUID)obj ).id.equals( id );
    }

    @Override
    public int hashCode() {
        return id.hashCode();
    }

    @Override
    public int compareTo( GUID o ) {
        return id.compareTo( o.id );
    }
}
