package com.inet.helpdesk.usersandgroups.ui.fieldgroups;

import com.inet.helpdesk.usersandgroups.HDFieldDisplayNameProvider;
import com.inet.helpdesk.usersandgroups.HDUsersAndGroups;
import com.inet.usersandgroups.api.ui.fieldgroups.FieldPanelDefinition;

/**
 * The panel of the notification settings of a resource.
 */
public class NotificationSettingsResourcesGroupFieldPanelDefinition extends FieldPanelDefinition
{
    /** The key of the panel. */
    public static final String FIELD_GROUP_KEY = "resource.notificationsettings";

    /**
     * Creates the panel.
     */
    public NotificationSettingsResourcesGroupFieldPanelDefinition()
    {
        super( FIELD_GROUP_KEY, 300, HDUsersAndGroups.RESOURCE );
    }

    @Override
    public String getDisplayName()
    {
        return HDFieldDisplayNameProvider.MSG.getMsg( "usersandgroupsmanager.groupFieldPanelDefinition.resource.notificationsettings" );
    }
}
