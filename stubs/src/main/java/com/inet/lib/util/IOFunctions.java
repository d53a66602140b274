/*
 * Stand-in for the host framework's stream helpers.
 */
package com.inet.lib.util;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;

/**
 * Stream helpers.
 */
public class IOFunctions {

    /**
     * Reads a stream to its end into a string. The stream is not closed.
     * @param in the stream
     * @param charset the encoding of the bytes
     * @return the text
     * @throws IOException if reading fails
     */
    public static String readString( InputStream in, Charset charset ) throws IOException {
        return new String( in.readAllBytes(), charset );
    }
}
