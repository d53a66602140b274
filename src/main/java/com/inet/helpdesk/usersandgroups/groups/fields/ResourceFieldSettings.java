package com.inet.helpdesk.usersandgroups.groups.fields;

import javax.annotation.Nullable;

/**
 * The flags of the settings of a resource ({@code HDUsersAndGroups.RES_FIELD_SETTINGS}), a bit mask.
 */
public class ResourceFieldSettings
{
    /** The supporters of the resource may delete (and reactivate) its tickets. */
    public static final int DELETE_TICKETS_ALLOWED = 1;

    /** The supporters of the resource may change the owner of its tickets. */
    public static final int CHANGE_OWNER_ALLOWED   = 2;

    private ResourceFieldSettings()
    {
    }

    /**
     * @param settings the settings of a resource, null for none
     * @param flags the flags to test, one or more bits
     * @return whether all bits of the flags are set in the settings
     */
    public static boolean isSet( @Nullable Integer settings, int flags )
    {
        return settings != null && ( settings.intValue() & flags ) == flags;
    }
}
