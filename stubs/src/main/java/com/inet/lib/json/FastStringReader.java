/*
 * Stand-in for the host framework's FastStringReader: a reader over a string that is not synchronized (here the
 * JDK's StringReader does the work).
 */
package com.inet.lib.json;

import java.io.StringReader;

/**
 * Reads the characters of a string.
 */
public class FastStringReader extends StringReader {

    /**
     * @param text the text to read
     */
    public FastStringReader( String text ) {
        super( text );
    }
}
