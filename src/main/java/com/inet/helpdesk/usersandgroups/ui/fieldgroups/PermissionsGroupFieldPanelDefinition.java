package com.inet.helpdesk.usersandgroups.ui.fieldgroups;

import com.inet.helpdesk.usersandgroups.HDFieldDisplayNameProvider;
import com.inet.permissions.SystemPermissionChecker;
import com.inet.usersandgroups.UsersAndGroups;
import com.inet.usersandgroups.api.groups.GroupType;
import com.inet.usersandgroups.api.ui.fieldgroups.FieldPanelDefinition;

/**
 * The panel of the system permissions of the groups of a HelpDesk type: the supporters, the end
 * users or a resource. Shown to the user managers only.
 */
public class PermissionsGroupFieldPanelDefinition extends FieldPanelDefinition
{
    /** The key of the panel of the permissions of the supporters. */
    public static final String FIELD_PANEL_KEY_SUPPORTERS = "supporters.permissions";

    /** The key of the panel of the permissions of the end users. */
    public static final String FIELD_PANEL_KEY_ENDUSERS   = "endusers.permissions";

    /** The key of the panel of the permissions of a resource. */
    public static final String FIELD_PANEL_KEY_RESOURCES  = "resource.permissions";

    /**
     * @param groupType the type of groups
     * @param key the key of the panel, one of the constants
     */
    public PermissionsGroupFieldPanelDefinition( GroupType groupType, String key )
    {
        super( key, 200, groupType );
    }

    @Override
    public String getDisplayName()
    {
        return HDFieldDisplayNameProvider.MSG.getMsg( "usersandgroupsmanager.groupFieldPanelDefinition.permissions" );
    }

    @Override
    public boolean isAvailable()
    {
        return SystemPermissionChecker.checkAccess( UsersAndGroups.PERMISSION_USERS_AND_GROUPS_MANAGER );
    }
}
