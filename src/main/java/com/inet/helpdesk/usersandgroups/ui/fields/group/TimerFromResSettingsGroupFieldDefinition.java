/*
 * Offers the ticket timer of a resource as a select field whose choices are
 * ResourceFieldSettings.TIMER_VALUES. The options get localized labels and are filtered and paged
 * in memory. The current choice is read by masking the settings with TIMER_MASK. Saving clears
 * those bits and ORs in the chosen value, leaving the other settings bits as they were.
 */
package com.inet.helpdesk.usersandgroups.ui.fields.group;

import com.inet.field.SelectOption;
import com.inet.field.SelectOptionResult;
import com.inet.helpdesk.usersandgroups.HDFieldDisplayNameProvider;
import com.inet.helpdesk.usersandgroups.HDUsersAndGroups;
import com.inet.helpdesk.usersandgroups.groups.fields.ResourceFieldSettings;
import com.inet.lib.json.Json;
import com.inet.lib.util.StringFunctions;
import com.inet.usersandgroups.api.groups.UserGroupInfo;
import com.inet.usersandgroups.api.ui.fields.UserGroupUpdateData;
import com.inet.usersandgroups.api.ui.fields.group.SelectGroupFieldDefinition;

import java.util.ArrayList;
import java.util.List;

/**
 * The timer of the tickets of a resource, chosen among {@link ResourceFieldSettings#TIMER_VALUES}
 * and kept in the timer bits of the settings of the resource.
 */
public class TimerFromResSettingsGroupFieldDefinition extends SelectGroupFieldDefinition<Integer>
{
    /**
     * @param panelKey the key of the panel
     * @param priority the position in the panel
     */
    public TimerFromResSettingsGroupFieldDefinition( String panelKey, int priority )
    {
        // The ".timer" suffix keeps this key apart from the per-bit check boxes, which append the
        // bit number to the same settings key.
        super( panelKey, HDUsersAndGroups.RES_FIELD_SETTINGS.getKey() + ".timer", priority );
    }

    @Override
    public String getLabel()
    {
        return HDFieldDisplayNameProvider.MSG.getMsg( "field.ressettings.timer" );
    }

    /**
     * The message key is built from the timer value, so each value in TIMER_VALUES needs a message
     * "field.ressettings.timer.<value>".
     */
    private static SelectOption option( int timer )
    {
        return new SelectOption( String.valueOf( timer ), HDFieldDisplayNameProvider.MSG.getMsg( "field.ressettings.timer." + timer ) );
    }

    @Override
    public SelectOptionResult getOptions( UserGroupInfo group, String filter, int start, int count )
    {
        List<SelectOption> options = new ArrayList<>();
        for( int timer : ResourceFieldSettings.TIMER_VALUES )
        {
            SelectOption option = option( timer );
            // An empty filter keeps every option; otherwise the label must contain the filter,
            // ignoring case.
            if( StringFunctions.isEmpty( filter ) || option.getLabel().toLowerCase().contains( filter.toLowerCase() ) )
            {
                options.add( option );
            }
        }
        // Clamping keeps subList in range. With 3 matches, start 5 gives an empty page, and start
        // 2 with count 10 gives only the last option. The total is the number of matches, not the
        // page size.
        int from = Math.min( start, options.size() );
        return new SelectOptionResult( options.size(), options.subList( from, Math.min( from + count, options.size() ) ) );
    }

    @Override
    public SelectOption getValue( UserGroupInfo group )
    {
        Integer settings = group == null ? null : group.getValue( HDUsersAndGroups.RES_FIELD_SETTINGS );
        // Only the timer bits are kept; null settings read as timer 0.
        return option( settings == null ? 0 : settings.intValue() & ResourceFieldSettings.TIMER_MASK );
    }

    @Override
    public Integer convertFromString( String json )
    {
        if( StringFunctions.isEmpty( json ) )
        {
            return Integer.valueOf( 0 );
        }
        // Throws NumberFormatException when the option's value is not a number.
        return Integer.valueOf( new Json().fromJson( json, SelectOption.class ).getValue() );
    }

    @Override
    public void save( UserGroupInfo userGroup, UserGroupUpdateData userGroupUpdateData, Object value )
    {
        Integer settings = userGroup == null ? null : userGroup.getValue( HDUsersAndGroups.RES_FIELD_SETTINGS );
        // Clearing the timer bits first means that switching timers leaves no bits of the old
        // value set.
        int cleared = ResourceFieldSettings.set( settings, ResourceFieldSettings.TIMER_MASK, false );
        // The value must be an Integer, and it is ORed into the cleared settings.
        userGroupUpdateData.put( HDUsersAndGroups.RES_FIELD_SETTINGS, Integer.valueOf( cleared | ( (Integer)value ).intValue() ) );
    }
}
