package com.inet.helpdesk.usersandgroups.ui.fieldgroups;

import com.inet.helpdesk.usersandgroups.HDFieldDisplayNameProvider;
import com.inet.permissions.SystemPermissionChecker;
import com.inet.usersandgroups.UsersAndGroups;
import com.inet.usersandgroups.api.groups.GroupType;
import com.inet.usersandgroups.api.ui.fieldgroups.FieldPanelDefinition;
import com.inet.usersandgroups.api.user.UserAccountType;

/**
 * The panel of the allowed ticket actions of a user or group, shown to the user managers only.
 */
public class AllowedActionsFieldPanelDefinition extends FieldPanelDefinition
{
    /** The key of the panel. */
    public static final String FIELD_PANEL_KEY = "allowedactions";

    /**
     * @param accountType the kind of accounts the panel is shown for
     */
    public AllowedActionsFieldPanelDefinition( UserAccountType accountType )
    {
        super( FIELD_PANEL_KEY, 500, accountType );
    }

    /**
     * @param groupType the type of groups the panel is shown for
     * @param priority the position among the panels of the group
     */
    public AllowedActionsFieldPanelDefinition( GroupType groupType, int priority )
    {
        super( FIELD_PANEL_KEY, priority, groupType );
    }

    @Override
    public String getDisplayName()
    {
        return HDFieldDisplayNameProvider.MSG.getMsg( "usersandgroupsmanager.fieldPanelDefinition.actions" );
    }

    @Override
    public boolean isAvailable()
    {
        return SystemPermissionChecker.checkAccess( UsersAndGroups.PERMISSION_USERS_AND_GROUPS_MANAGER );
    }
}
