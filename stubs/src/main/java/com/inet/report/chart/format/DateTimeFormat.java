/*
 * Stand-in for the report engine's DateTimeFormat: the formats of a date with a time of day,
 * handed on to the JDK's DateFormat.
 */
package com.inet.report.chart.format;

import java.text.DateFormat;
import java.util.Locale;

/**
 * Formats of dates with a time of day.
 */
public class DateTimeFormat {

    private DateTimeFormat() {
    }

    /**
     * @param dateStyle the style of the date, e.g. {@link DateFormat#MEDIUM}
     * @param timeStyle the style of the time, e.g. {@link DateFormat#SHORT}
     * @param locale the locale
     * @return the format
     */
    public static DateFormat getDateTimeInstance( int dateStyle, int timeStyle, Locale locale ) {
        return DateFormat.getDateTimeInstance( dateStyle, timeStyle, locale );
    }
}
