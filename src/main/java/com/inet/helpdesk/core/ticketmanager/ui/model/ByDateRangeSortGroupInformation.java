/*
 * Groups tickets by where a timestamp column falls relative to the current day: today, yesterday,
 * each of the five days before, last week, this and last month, this and last year, or older.
 * getSortGroupKey reads the timestamp through getTimeStamp and walks a list of DateRange start
 * times built for the client's time zone. It returns the start time of the first range the
 * timestamp reaches as the key; getSortGroupForKey parses that key back and looks up the range's
 * display name. Range lists are cached per time zone ID in a static map that a timer empties every
 * full hour, so the day boundaries are rebuilt as time passes.
 */
package com.inet.helpdesk.core.ticketmanager.ui.model;

import com.inet.annotations.InternalApi;
import com.inet.helpdesk.core.ticketmanager.model.TicketVO;
import com.inet.helpdesk.core.ticketmanager.model.Tickets;
import com.inet.http.servlet.ClientLocale;
import com.inet.http.servlet.ClientTimezone;
import com.inet.lib.util.StringFunctions;
import com.inet.thread.timer.DefaultTimer;
import com.inet.thread.timer.DefaultTimerTask;

import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

import javax.annotation.Nonnull;

/**
 * Handles grouping by dates relative to the current date.
 *
 */
@InternalApi
public class ByDateRangeSortGroupInformation extends SortGroupInformation
{
    static
    {
        // now % oneHour is the time past the last full epoch hour; 25 minutes past gives a first
        // delay of 35 minutes, then a clear every 60 minutes.
        long now = System.currentTimeMillis();
        long oneHour = 60 * 60 * 1000;
        long diffToEndOfDay = oneHour - ( now % oneHour );

        // regularly clear the cached date ranges every full hour
        DefaultTimer.getInstance().scheduleAtFixedRate( new DefaultTimerTask()
        {
            @Override
            public void runImpl() throws Throwable
            {
                DATE_RANGES.clear();
            }
        }, diffToEndOfDay, oneHour );
    }
    /**
     * Only start times are fixed in the cached lists, while display names stay suppliers, so one
     * list per time zone serves callers with any locale.
     */
    private static final Map<String, List<DateRange>> DATE_RANGES = new ConcurrentHashMap<>();

    private String columnKey;

    /**
     * Create new instance
     *
     * @param columnKey property key to lookup
     */
    public ByDateRangeSortGroupInformation( String columnKey )
    {
        this.columnKey = columnKey;
    }

    /**
     * The column value is cast to Long; a null value leads to the empty sort group key.
     */
    protected Long getTimeStamp( TicketVO ticket )
    {
        return (Long)ticket.getForKey( columnKey );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean supportsSortGroups()
    {
        return true;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getSortGroupKey( @Nonnull TicketVO ticket )
    {
        if( ticket == null )
        {
            return "";
        }

        // Ranges are tested in list order, and the first whose start is at or before the timestamp
        // wins. A timestamp later today or in the future therefore lands in today, and a negative
        // one matches not even the older range and gets the empty key.
        Long forKey = getTimeStamp( ticket );
        if( forKey != null )
        {
            long timestamp = forKey;
            List<DateRange> dateRanges = getDateRanges();
            for( DateRange range : dateRanges )
            {
                if( range.matches( timestamp ) )
                {
                    return String.valueOf( range.getStartTime() );
                }
            }
        }
        return "";
    }

    private List<DateRange> getDateRanges()
    {
        TimeZone timezone = ClientTimezone.getTimeZone();
        List<DateRange> dateRanges = DATE_RANGES.get( timezone.getID() );
        if( dateRanges == null )
        {
            dateRanges = createDateRanges( timezone );
            // could be created concurrently in threads, but it results in the same range size anyway,
            // just potentially more objects than needed for a short period in time
            DATE_RANGES.put( timezone.getID(), dateRanges );
        }

        return dateRanges;
    }

    private List<DateRange> createDateRanges( TimeZone timezone )
    {
        ArrayList<DateRange> dateRanges = new ArrayList<>();

        ZoneId zoneId = ZoneId.of( timezone.getID() );
        // Midnight of the current date in the client's zone; the date comes from now(), which a
        // subclass in this package can override.
        ZonedDateTime zdt = now( zoneId ).atTime( LocalTime.MIDNIGHT ).atZone( zoneId );
        long todayStart = zdt.toEpochSecond() * 1000L;

        Calendar calendar = Calendar.getInstance();
        calendar.setTimeZone( timezone );

        // Today
        calendar.setTimeInMillis( todayStart );
        dateRanges.add( new DateRange( todayStart, () -> Tickets.MSG.getMsg( "value.daterange.today" ) ) );

        // Yesterday
        calendar.add( Calendar.DAY_OF_MONTH, -1 );
        dateRanges.add( new DateRange( calendar.getTimeInMillis(), () -> Tickets.MSG.getMsg( "value.daterange.yesterday" ) ) );

        // The days before yesterday, named by weekday
        for( int dayOfWeek = 2; dayOfWeek <= 6; dayOfWeek++ )
        {
            calendar.add( Calendar.DAY_OF_MONTH, -1 );
            long start = calendar.getTimeInMillis();
            dateRanges.add( new DateRange( start, getDisplayNameFactory( "EEEE", timezone, start ) ) );
        }

        // Last week
        calendar.setTimeInMillis( todayStart );
        // DAY_OF_WEEK counts Sunday as 1, so this is the number of days since Sunday. Example: on
        // a Wednesday it is 3, and stepping back 3 + 7 = 10 days reaches the Sunday of the
        // previous week.
        int todaysWeekDay = calendar.get( Calendar.DAY_OF_WEEK ) - 1;
        calendar.add( Calendar.DAY_OF_MONTH, -todaysWeekDay - 7 );
        dateRanges.add( new DateRange( calendar.getTimeInMillis(), () -> Tickets.MSG.getMsg( "value.daterange.lastweek" ) ) );

        // Months...
        calendar.setTimeInMillis( todayStart );
        calendar.set( Calendar.DAY_OF_MONTH, 1 );

        // this month
        long start = calendar.getTimeInMillis();
        dateRanges.add( new DateRange( start, getDisplayNameFactory( "MMMMM", timezone, start ) ) );

        // last month
        calendar.add( Calendar.MONTH, -1 );
        start = calendar.getTimeInMillis();
        dateRanges.add( new DateRange( start, getDisplayNameFactory( "MMMMM", timezone, start ) ) );

        // Years...

        calendar.setTimeInMillis( todayStart );
        calendar.set( Calendar.DAY_OF_MONTH, 1 );
        calendar.set( Calendar.MONTH, 0 );

        // this year
        start = calendar.getTimeInMillis();
        dateRanges.add( new DateRange( start, getDisplayNameFactory( "yyyy", timezone, start ) ) );

        // last year
        calendar.add( Calendar.YEAR, -1 );
        start = calendar.getTimeInMillis();
        dateRanges.add( new DateRange( start, getDisplayNameFactory( "yyyy", timezone, start ) ) );

        // older
        dateRanges.add( new DateRange( 0, () -> Tickets.MSG.getMsg( "value.daterange.older" ) ) );

        return dateRanges;
    }

    LocalDate now( ZoneId zoneId )
    {
        return LocalDate.now( zoneId );
    }

    /**
     * Names are formatted lazily, so the pattern uses the locale of the thread asking for the name
     * rather than the thread that built the cached list.
     */
    @Nonnull
    private static Supplier<String> getDisplayNameFactory( @Nonnull String pattern, @Nonnull TimeZone timezone,
                                                           long start )
    {
        return () -> {
            SimpleDateFormat dateFormat = new SimpleDateFormat( pattern, ClientLocale.getThreadLocale() );
            dateFormat.setTimeZone( timezone );
            return dateFormat.format( new Date( start ) );
        };
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public SortGroup getSortGroupForKey( String sortGroupKey )
    {
        // An empty key maps to the unset group, and so does a key whose start time is not in the
        // current list, for example one made before the hourly clear rebuilt the ranges for a new
        // day. A non-numeric key makes Long.parseLong throw.
        if( !StringFunctions.isEmpty( sortGroupKey ) )
        {
            long timestamp = Long.parseLong( sortGroupKey );
            List<DateRange> dateRanges = getDateRanges();
            for( DateRange range : dateRanges )
            {
                if( range.getStartTime() == timestamp )
                {
                    return new SortGroup( range.getDisplayName() );
                }
            }
        }
        return new SortGroup( Tickets.MSG.getMsg( "value.unset" ) );
    }

    /**
     * A range stores only its lower bound; its upper bound comes from the ranges checked before it
     * in the list.
     */
    private static class DateRange
    {
        private long start;

        private Supplier<String> displayNameFactory;

        public DateRange( long start, Supplier<String> displayNameFactory )
        {
            this.start = start;
            this.displayNameFactory = displayNameFactory;
        }

        public boolean matches( long timestamp )
        {
            return timestamp >= start;
        }

        public long getStartTime()
        {
            return start;
        }

        public String getDisplayName()
        {
            return displayNameFactory.get();
        }
    }
}
