/*
 * Stand-in for the host framework's FastByteArrayInputStream: an unsynchronized stream over a byte
 * array; here the JDK's ByteArrayInputStream does the work.
 */
package com.inet.lib.io;

import java.io.ByteArrayInputStream;

/**
 * A stream that reads a byte array.
 */
public class FastByteArrayInputStream extends ByteArrayInputStream {

    /**
     * @param data the bytes to read
     */
    public FastByteArrayInputStream( byte[] data ) {
        super( data );
    }
}
