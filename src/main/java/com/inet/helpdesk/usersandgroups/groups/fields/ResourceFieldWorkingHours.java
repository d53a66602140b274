package com.inet.helpdesk.usersandgroups.groups.fields;

import com.inet.annotations.JsonData;
import com.inet.helpdesk.usersandgroups.HDFieldDisplayNameProvider;
import com.inet.usersandgroups.api.UserGroupField;

import java.time.DayOfWeek;
import java.time.LocalTime;
import java.util.EnumMap;
import java.util.Map;

/**
 * The working hours of a resource: for each day of the week the range of hours in which its
 * members work, or none. Deadlines are measured in these hours. By default the working hours are
 * Monday to Friday from 8:00 to 17:00.
 */
public class ResourceFieldWorkingHours extends UserGroupField<ResourceFieldWorkingHours.WorkingHours>
{
    /** The key. */
    public static final String KEY = "resworkinghours";

    /**
     * The hours of one day, in minutes of the day.
     */
    @JsonData
    public static class HourRange
    {
        private int startMinute;

        private int endMinute;

        /**
         * @param start the start of the work
         * @param end the end of the work
         */
        public HourRange( LocalTime start, LocalTime end )
        {
            this.startMinute = start.getHour() * 60 + start.getMinute();
            this.endMinute = end.getHour() * 60 + end.getMinute();
        }

        /**
         * @return the start of the work
         */
        public LocalTime getStart()
        {
            return LocalTime.of( startMinute / 60, startMinute % 60 );
        }

        /**
         * @return the end of the work
         */
        public LocalTime getEnd()
        {
            return LocalTime.of( endMinute / 60, endMinute % 60 );
        }
    }

    /**
     * The hours of each day of the week.
     */
    @JsonData
    public static class WorkingHours
    {
        private Map<DayOfWeek, HourRange> days;

        /**
         * @param days the hours of each working day; days without an entry are not worked
         */
        public WorkingHours( Map<DayOfWeek, HourRange> days )
        {
            this.days = new EnumMap<>( DayOfWeek.class );
            this.days.putAll( days );
        }

        /**
         * @param day the day of the week
         * @return the hours of the day, null if it is not worked
         */
        public HourRange getHourRange( DayOfWeek day )
        {
            return days.get( day );
        }
    }

    /**
     * Creates the field with the default working hours.
     */
    public ResourceFieldWorkingHours()
    {
        super( KEY, createDefault() );
    }

    private static WorkingHours createDefault()
    {
        Map<DayOfWeek, HourRange> days = new EnumMap<>( DayOfWeek.class );
        for( DayOfWeek day : new DayOfWeek[] { DayOfWeek.MONDAY, DayOfWeek.TUESDAY, DayOfWeek.WEDNESDAY, DayOfWeek.THURSDAY, DayOfWeek.FRIDAY } )
        {
            days.put( day, new HourRange( LocalTime.of( 8, 0 ), LocalTime.of( 17, 0 ) ) );
        }
        return new WorkingHours( days );
    }

    @Override
    public String getLabel()
    {
        return HDFieldDisplayNameProvider.getStaticDisplayNameForUserField( KEY );
    }
}
