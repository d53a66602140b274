/*
 * Stand-in for the host framework's CSS model of the HTML editor: the keys of the CSS properties
 * (one key object per property name), as the HTML writer hands them to its attribute filters.
 */
package com.inet.html.css;

import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * CSS properties.
 */
public class CSS {

    /**
     * The key of a CSS property.
     */
    public static final class Attribute {

        private static final Map<String, Attribute> ATTRIBUTES = new ConcurrentHashMap<>();

        /** The property "position". */
        public static final Attribute               POSITION   = get( "position" );

        private final String                        name;

        private Attribute( String name ) {
            this.name = name;
        }

        /**
         * @param name the name of a CSS property, for example "font-size"
         * @return the key of the property, the same object for the same name (case is ignored)
         */
        public static Attribute get( String name ) {
            return ATTRIBUTES.computeIfAbsent( name.trim().toLowerCase( Locale.ROOT ), Attribute::new );
        }

        /**
         * @return the name of the property
         */
        @Override
        public String toString() {
            return name;
        }
    }
}
