/*
 * Edits one weekday of a resource's working hours as a text field; one instance per DayOfWeek
 * shares the single working-hours field. getFieldValue renders the day's range as start-end, or as
 * an empty string. convertFromString parses that text back into an HourRange. Each save writes the
 * whole WorkingHours object, so the days already saved within the same update are kept in a shared
 * map keyed by the update data. Each later save merges those days instead of overwriting them with
 * the stored ones. The map holds its keys weakly, so an entry goes away once the update data is no
 * longer referenced.
 */
package com.inet.helpdesk.usersandgroups.ui.fields.group;

import com.inet.helpdesk.usersandgroups.HDUsersAndGroups;
import com.inet.helpdesk.usersandgroups.groups.fields.ResourceFieldWorkingHours;
import com.inet.helpdesk.usersandgroups.groups.fields.ResourceFieldWorkingHours.HourRange;
import com.inet.helpdesk.usersandgroups.groups.fields.ResourceFieldWorkingHours.WorkingHours;
import com.inet.http.servlet.ClientLocale;
import com.inet.lib.util.StringFunctions;
import com.inet.usersandgroups.api.groups.UserGroupInfo;
import com.inet.usersandgroups.api.ui.fields.UserGroupUpdateData;
import com.inet.usersandgroups.api.ui.fields.group.GroupFieldDefinition;
import com.inet.usersandgroups.api.ui.fields.values.FieldValue;

import java.time.DayOfWeek;
import java.time.LocalTime;
import java.time.format.TextStyle;
import java.util.Collections;
import java.util.EnumMap;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * The working hours of a resource on one day of the week, in the form "08:00-17:00"; "" for a day
 * that is not worked.
 */
public class ResHourRangeGroupFieldDefinition extends GroupFieldDefinition<HourRange>
{
    /** The kind of input. */
    public static final String FIELD_TYPE = "fieldtype_hourrange";

    /**
     * The weekday this instance edits; it also fixes the key suffix and the priority.
     */
    private final DayOfWeek    day;

    /** The days already given in each update that is in progress. */
    private static final Map<UserGroupUpdateData, Map<DayOfWeek, HourRange>> PENDING = Collections.synchronizedMap( new WeakHashMap<>() );

    /**
     * @param panelKey the key of the panel of the working hours
     * @param day the day of the week
     */
    public ResHourRangeGroupFieldDefinition( String panelKey, DayOfWeek day )
    {
        // Example: MONDAY gets the working-hours key plus ".monday" and priority 1, and SUNDAY
        // gets priority 7, so Monday sorts first.
        super( panelKey, ResourceFieldWorkingHours.KEY + "." + day.name().toLowerCase(), FIELD_TYPE, day.getValue() );
        this.day = day;
    }

    @Override
    public String getLabel()
    {
        // The day name is localized to the client locale of the current thread.
        return day.getDisplayName( TextStyle.FULL, ClientLocale.getThreadLocale() );
    }

    @Override
    public FieldValue<HourRange, String> getFieldValue( UserGroupInfo group )
    {
        // Without a group, the field's default working hours are shown.
        WorkingHours hours = group == null ? HDUsersAndGroups.RES_FIELD_WORKING_HOURS.getDefaultValue()
                        : group.getValue( HDUsersAndGroups.RES_FIELD_WORKING_HOURS );
        HourRange range = hours == null ? null : hours.getHourRange( day );
        // A day without a range shows as an empty string, which convertFromString reads back as
        // null.
        return new FieldValue<>( range == null ? "" : range.getStart() + "-" + range.getEnd() );
    }

    @Override
    public HourRange convertFromString( String value )
    {
        if( StringFunctions.isEmpty( value ) )
        {
            return null;
        }
        // Example: " 08:00 - 17:00" splits into two parts that are trimmed and parsed as 08:00 and
        // 17:00. Input without a dash throws ArrayIndexOutOfBoundsException, and a malformed time
        // throws DateTimeParseException.
        String[] times = value.split( "-" );
        return new HourRange( LocalTime.parse( times[0].trim() ), LocalTime.parse( times[1].trim() ) );
    }

    @Override
    public void save( UserGroupInfo userGroup, UserGroupUpdateData userGroupUpdateData, Object value )
    {
        // The stored hours are the base for any day not given in this update.
        WorkingHours hours = userGroup == null ? HDUsersAndGroups.RES_FIELD_WORKING_HOURS.getDefaultValue()
                        : userGroup.getValue( HDUsersAndGroups.RES_FIELD_WORKING_HOURS );
        // The day is recorded under this update before merging, so later saves of other days in
        // the same update see it.
        Map<DayOfWeek, HourRange> pending = PENDING.computeIfAbsent( userGroupUpdateData, key -> new EnumMap<>( DayOfWeek.class ) );
        pending.put( day, (HourRange)value );
        Map<DayOfWeek, HourRange> days = new EnumMap<>( DayOfWeek.class );
        for( DayOfWeek other : DayOfWeek.values() )
        {
            // A value given earlier in this update wins over the stored one, even when it is null.
            // Example: if Monday is saved as null and Tuesday is saved next, Monday stays cleared
            // and does not fall back to its stored range.
            HourRange range = pending.containsKey( other ) ? pending.get( other ) : hours == null ? null : hours.getHourRange( other );
            // The current day is set from value below. Null ranges are left out, so those days
            // count as not worked.
            if( other != day && range != null )
            {
                days.put( other, range );
            }
        }
        if( value != null )
        {
            days.put( day, (HourRange)value );
        }
        // Each save replaces the whole working-hours value, which is why the merge above must
        // include all days.
        userGroupUpdateData.put( HDUsersAndGroups.RES_FIELD_WORKING_HOURS, new WorkingHours( days ) );
    }
}
