package com.inet.helpdesk.usersandgroups.ui.fields.group;

import com.inet.helpdesk.usersandgroups.HDUsersAndGroups;
import com.inet.usersandgroups.api.UserGroupField;

/**
 * A check box for one bit of the notification settings of a resource, which say whom the HelpDesk
 * tells about the tickets of the resource.
 */
public class ResNotificationSettingsGroupFieldDefinition extends ResSettingsGroupFieldDefinition
{
    /**
     * @param panelKey the key of the panel
     * @param priority the position in the panel
     * @param bit the bit of the notification settings
     */
    public ResNotificationSettingsGroupFieldDefinition( String panelKey, int priority, int bit )
    {
        super( panelKey, HDUsersAndGroups.RES_FIELD_NOTIF_SETTINGS.getKey() + "." + bit, priority, bit );
    }

    @Override
    protected UserGroupField<Integer> getBitField()
    {
        return HDUsersAndGroups.RES_FIELD_NOTIF_SETTINGS;
    }
}
