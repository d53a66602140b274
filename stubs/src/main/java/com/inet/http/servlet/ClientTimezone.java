/*
 * Stand-in for the host framework's ClientTimezone: the time zone of the client that the current
 * thread serves.
 */
package com.inet.http.servlet;

import java.util.TimeZone;

/**
 * The time zone of the current request.
 */
public class ClientTimezone {

    private static final ThreadLocal<TimeZone> ZONE = new ThreadLocal<>();

    /**
     * @return the time zone of the current thread, the default time zone if none is set
     */
    public static TimeZone getTimeZone() {
        TimeZone zone = ZONE.get();
        return zone != null ? zone : TimeZone.getDefault();
    }

    /**
     * Sets the time zone of the current thread.
     * @param zone the time zone, null for the default
     */
    public static void setTimeZone( TimeZone zone ) {
        ZONE.set( zone );
    }
}
