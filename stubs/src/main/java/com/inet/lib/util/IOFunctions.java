/*
 * Stand-in for the host framework's IOFunctions: stream helpers.
 */
package com.inet.lib.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;

/**
 * Stream helpers.
 */
public class IOFunctions {

    /**
     * @param in the stream, read to its end
     * @return its bytes
     * @throws IOException if reading fails
     */
    public static byte[] readBytes( InputStream in ) throws IOException {
        return in.readAllBytes();
    }

    /**
     * @param in the stream, read to its end
     * @param charset the encoding of its text
     * @return its text
     * @throws IOException if reading fails
     */
    public static String readString( InputStream in, Charset charset ) throws IOException {
        return new String( in.readAllBytes(), charset );
    }

    /**
     * Copies a stream to its end into another.
     * @param in the source
     * @param out the target
     * @throws IOException if reading or writing fails
     */
    public static void copyData( InputStream in, OutputStream out ) throws IOException {
        in.transferTo( out );
    }
}
