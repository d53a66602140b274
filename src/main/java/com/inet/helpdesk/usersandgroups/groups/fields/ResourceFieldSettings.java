package com.inet.helpdesk.usersandgroups.groups.fields;

import com.inet.helpdesk.usersandgroups.HDFieldDisplayNameProvider;
import com.inet.usersandgroups.api.BasicFieldValidation;
import com.inet.usersandgroups.api.UserGroupField;

/**
 * The settings of a resource, bit flags: {@link #DELETE_TICKETS_ALLOWED} and
 * {@link #CHANGE_OWNER_ALLOWED} in the general settings, {@link #NOTIFY_MEMBERS} in the notification
 * settings, and the timer of the tickets in the bits of {@link #TIMER_MASK} (one of
 * {@link #TIMER_VALUES}).
 */
public class ResourceFieldSettings extends UserGroupField<Integer>
{
    /** The key. */
    public static final String KEY                   = "ressettings";

    /** The supporters of the resource may delete (and reactivate) its tickets. */
    public static final int    DELETE_TICKETS_ALLOWED = 1;

    /** The supporters of the resource may change the owner of its tickets. */
    public static final int    CHANGE_OWNER_ALLOWED   = 2;

    /** The members are told about new tickets of the resource. */
    public static final int    NOTIFY_MEMBERS        = 4;

    /** The bits of the timer of the tickets. */
    public static final int    TIMER_MASK            = 8 | 16 | 32;

    /**
     * The timers a resource can have: none, started with the ticket (8), started with the first step
     * (16), each also running outside the working hours (32).
     */
    public static final int[]  TIMER_VALUES          = { 0, 8, 16, 8 | 32, 16 | 32 };

    /**
     * Creates the field, no bit set by default.
     */
    public ResourceFieldSettings()
    {
        super( KEY, Integer.valueOf( 0 ) );
    }

    /**
     * @param settings the settings of a resource, null for none
     * @param flags the bits to test
     * @return whether all the bits are set
     */
    public static boolean isSet( Integer settings, int flags )
    {
        return settings != null && ( settings.intValue() & flags ) == flags;
    }

    /**
     * @param settings the settings of a resource, null for none
     * @param flags the bits to change
     * @param set whether the bits are set or cleared
     * @return the changed settings
     */
    public static int set( Integer settings, int flags, boolean set )
    {
        int value = settings == null ? 0 : settings.intValue();
        return set ? value | flags : value & ~flags;
    }

    @Override
    public void validate( Integer value )
    {
        super.validate( value );
        if( value != null )
        {
            BasicFieldValidation.throwIfNegative( value.intValue() );
        }
    }

    @Override
    public String getLabel()
    {
        return HDFieldDisplayNameProvider.getStaticDisplayNameForUserField( KEY );
    }
}
