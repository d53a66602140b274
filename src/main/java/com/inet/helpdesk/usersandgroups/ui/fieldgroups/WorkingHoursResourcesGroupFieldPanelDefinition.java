package com.inet.helpdesk.usersandgroups.ui.fieldgroups;

import com.inet.helpdesk.usersandgroups.HDFieldDisplayNameProvider;
import com.inet.helpdesk.usersandgroups.HDUsersAndGroups;
import com.inet.usersandgroups.api.ui.fieldgroups.FieldPanelDefinition;

/**
 * The panel of the working hours of a resource, one range of hours per day of the week.
 */
public class WorkingHoursResourcesGroupFieldPanelDefinition extends FieldPanelDefinition
{
    /** The key of the panel. */
    public static final String FIELD_GROUP_KEY = "resource.workinghours";

    /**
     * Creates the panel.
     */
    public WorkingHoursResourcesGroupFieldPanelDefinition()
    {
        super( FIELD_GROUP_KEY, 400, HDUsersAndGroups.RESOURCE );
    }

    @Override
    public String getDisplayName()
    {
        return HDFieldDisplayNameProvider.MSG.getMsg( "usersandgroupsmanager.groupFieldPanelDefinition.resource.workinghours" );
    }
}
