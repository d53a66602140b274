package com.inet.helpdesk.core.ticketmanager.fielddefinitions;

import com.inet.http.servlet.ClientLocale;
import com.inet.http.servlet.ClientTimezone;

import java.text.DateFormat;
import java.util.Date;

/**
 * Formats points in time for the client: in its locale and time zone.
 */
public class DateTimeUtils
{
    /**
     * @param time the point in time in milliseconds, may be null
     * @return the short date and time, for example "3/14/25, 9:30 AM"; null for null
     */
    public static String dateTimeToShortFormat( Long time )
    {
        return format( time, DateFormat.SHORT );
    }

    /**
     * @param time the point in time in milliseconds, may be null
     * @return the long date with the short time, for example "March 14, 2025, 9:30 AM"; null for null
     */
    public static String dateTimeToLongFormat( Long time )
    {
        return format( time, DateFormat.LONG );
    }

    private static String format( Long time, int dateStyle )
    {
        if( time == null )
        {
            return null;
        }
        DateFormat format = DateFormat.getDateTimeInstance( dateStyle, DateFormat.SHORT, ClientLocale.getThreadLocale() );
        format.setTimeZone( ClientTimezone.getTimeZone() );
        return format.format( new Date( time.longValue() ) );
    }
}
