/*
 * Stand-in for the host framework's HTML document: a Swing HTMLDocument whose style sheet holds
 * only the rules of the parsed HTML's own style elements (no default styles).
 */
package com.inet.html;

import java.io.IOException;
import java.io.Reader;

import javax.swing.text.BadLocationException;
import javax.swing.text.html.HTMLDocument;
import javax.swing.text.html.HTMLEditorKit;
import javax.swing.text.html.StyleSheet;

/**
 * An HTML document that is read from HTML text.
 */
public class InetHtmlDocument extends HTMLDocument {

    /** The document property of the {@link InetHtmlConfiguration}. */
    public static final String PROPERTY_CONFIGURATION = "InetHtmlConfiguration";

    /**
     * Creates an empty document.
     */
    public InetHtmlDocument() {
        super( new StyleSheet() );
    }

    /**
     * Sets a property of the document, for example {@link #PROPERTY_CONFIGURATION}.
     * @param key the key
     * @param value the value
     */
    public void setDocumentProperty( String key, Object value ) {
        putProperty( key, value );
    }

    /**
     * Reads HTML text into the document. The property "IgnoreCharsetDirective" (Boolean.TRUE)
     * makes the reader ignore a charset given in the text.
     * @param in the HTML text
     * @param pos the position to insert at
     * @throws IOException if the text can not be read
     * @throws BadLocationException if the position is not valid
     */
    public void parse( Reader in, int pos ) throws IOException, BadLocationException {
        new HTMLEditorKit().read( in, this, pos );
    }
}
