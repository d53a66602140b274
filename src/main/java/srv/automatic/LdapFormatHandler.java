package srv.automatic;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Turns values in the formats of an LDAP directory into the values the imports store. A time in
 * the LDAP form "GeneralizedTime" (for example "20240131123000Z" or "20240131123000.0Z") is a
 * point in time in UTC; the Active Directory stores some times ("accountExpires", "lastLogon" and
 * the like) as the number of 100-nanosecond intervals since 1601-01-01.
 */
public class LdapFormatHandler
{
    private static final Pattern GENERALIZED_TIME = Pattern.compile( "(\\d{14})(?:[.,]\\d+)?Z" );

    /** The attributes of the Active Directory that hold a file time. */
    private static final String[] FILE_TIME_ATTRIBUTES = { "accountExpires", "badPasswordTime", "lastLogoff", "lastLogon",
                                                          "lastLogonTimestamp", "lockoutTime", "pwdLastSet" };

    /** Milliseconds between 1601-01-01 and 1970-01-01. */
    private static final long     FILE_TIME_OFFSET = 11644473600000L;

    private LdapFormatHandler()
    {
    }

    /**
     * Converts a value for a text column of the user import: a time is written as
     * "yyyy-MM-dd HH:mm:ss" in UTC, every other value is returned as it is.
     * @param column the column the value is written to
     * @param value the value of the directory
     * @return the value to store
     */
    public static String handleLdapFormat( String column, String value )
    {
        Long time = toTime( column, value );
        if( time == null )
        {
            return value;
        }
        SimpleDateFormat format = new SimpleDateFormat( "yyyy-MM-dd HH:mm:ss", Locale.ROOT );
        format.setTimeZone( TimeZone.getTimeZone( "UTC" ) );
        return format.format( new Date( time.longValue() ) );
    }

    /**
     * Converts a value for the device import: a time is written as its milliseconds since 1970, as
     * the date fields of the assets take it, every other value is returned as it is.
     * @param attribute the LDAP attribute of the value
     * @param value the value of the directory
     * @return the value to store
     */
    public static String handleLdapFormatWithDateAsLong( String attribute, String value )
    {
        Long time = toTime( attribute, value );
        return time == null ? value : time.toString();
    }

    /**
     * @param name the attribute or column of the value
     * @param value the value
     * @return the point in time the value holds, null if it holds none
     */
    private static Long toTime( String name, String value )
    {
        if( value == null )
        {
            return null;
        }
        Matcher matcher = GENERALIZED_TIME.matcher( value.trim() );
        if( matcher.matches() )
        {
            SimpleDateFormat format = new SimpleDateFormat( "yyyyMMddHHmmss", Locale.ROOT );
            format.setTimeZone( TimeZone.getTimeZone( "UTC" ) );
            format.setLenient( false );
            try
            {
                return Long.valueOf( format.parse( matcher.group( 1 ) ).getTime() );
            }
            catch( java.text.ParseException e )
            {
                return null;
            }
        }
        for( String attribute : FILE_TIME_ATTRIBUTES )
        {
            // 0 and the largest number mean "never"; they stay as they are
            if( attribute.equalsIgnoreCase( name ) && value.matches( "\\d{15,18}" ) && !value.startsWith( "9223372036854775807" ) )
            {
                return Long.valueOf( Long.parseLong( value ) / 10000 - FILE_TIME_OFFSET );
            }
        }
        return null;
    }
}
