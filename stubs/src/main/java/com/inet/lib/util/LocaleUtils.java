/*
 * Stand-in for the host framework's LocaleUtils: locales from their string form.
 */
package com.inet.lib.util;

import java.util.Locale;

/**
 * Locale helpers.
 */
public class LocaleUtils {

    /**
     * Reads a locale from the form {@link Locale#toString()} gives, such as "de" or "en_US".
     * @param locale the string form, may be null or empty
     * @return the locale; the root locale for null or an empty string
     */
    public static Locale valueOf( String locale ) {
        if( locale == null || locale.isEmpty() ) {
            return Locale.ROOT;
        }
        String[] parts = locale.split( "_", 3 );
        switch( parts.length ) {
            case 1:
                return new Locale( parts[0] );
            case 2:
                return new Locale( parts[0], parts[1] );
            default:
                return new Locale( parts[0], parts[1], parts[2] );
        }
    }
}
