package com.inet.helpdesk.usersandgroups.ui.fieldgroups;

import com.inet.helpdesk.usersandgroups.HDFieldDisplayNameProvider;
import com.inet.helpdesk.usersandgroups.HDUsersAndGroups;
import com.inet.usersandgroups.api.ui.fieldgroups.FieldPanelDefinition;

/**
 * The panel of the members of a resource.
 */
public class MembersResourcesGroupFieldPanelDefinition extends FieldPanelDefinition
{
    /** The key of the panel. */
    public static final String FIELD_GROUP_KEY = "resource.members";

    /**
     * Creates the panel.
     */
    public MembersResourcesGroupFieldPanelDefinition()
    {
        super( FIELD_GROUP_KEY, 100, HDUsersAndGroups.RESOURCE );
    }

    @Override
    public String getDisplayName()
    {
        return HDFieldDisplayNameProvider.MSG.getMsg( "usersandgroupsmanager.groupFieldPanelDefinition.resource.members" );
    }
}
