/*
 * Stand-in for the host framework's ClientLocale: the locale of the client that the current thread
 * serves.
 */
package com.inet.http.servlet;

import java.util.Locale;

/**
 * The locale of the current request.
 */
public class ClientLocale {

    private static final ThreadLocal<Locale> LOCALE = new ThreadLocal<>();

    /**
     * @return the locale of the current thread, the default locale if none is set
     */
    public static Locale getThreadLocale() {
        Locale locale = LOCALE.get();
        return locale != null ? locale : Locale.getDefault();
    }

    /**
     * Sets the locale of the current thread.
     * @param locale the locale, null for the default
     */
    public static void setThreadLocale( Locale locale ) {
        LOCALE.set( locale );
    }
}
