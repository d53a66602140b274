/*
 * Stand-in for the host framework's HTML model of the HTML editor: the HTML tags, as the JDK's Swing
 * HTML model has them (the string form of a tag is its name).
 */
package com.inet.html.css;

/**
 * The HTML model.
 */
public class HTML {

    /**
     * An HTML tag.
     */
    public static class Tag extends javax.swing.text.html.HTML.Tag {

        /** The tag "base", the base address of the relative addresses of a document. */
        public static final Tag BASE = new Tag( "base" );

        /**
         * @param name the name of the tag
         */
        protected Tag( String name ) {
            super( name );
        }
    }
}
