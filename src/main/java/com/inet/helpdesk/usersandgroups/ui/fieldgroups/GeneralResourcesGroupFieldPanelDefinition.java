package com.inet.helpdesk.usersandgroups.ui.fieldgroups;

import com.inet.helpdesk.usersandgroups.HDFieldDisplayNameProvider;
import com.inet.helpdesk.usersandgroups.HDUsersAndGroups;
import com.inet.usersandgroups.api.ui.fieldgroups.FieldPanelDefinition;

/**
 * The panel of the general settings of a resource: name, mail address, parent, settings, timer, hourly rate and escalation.
 */
public class GeneralResourcesGroupFieldPanelDefinition extends FieldPanelDefinition
{
    /** The key of the panel. */
    public static final String FIELD_GROUP_KEY = "resource.general";

    /**
     * Creates the panel.
     */
    public GeneralResourcesGroupFieldPanelDefinition()
    {
        super( FIELD_GROUP_KEY, 10, HDUsersAndGroups.RESOURCE );
    }

    @Override
    public String getDisplayName()
    {
        return HDFieldDisplayNameProvider.MSG.getMsg( "usersandgroupsmanager.groupFieldPanelDefinition.resource.general" );
    }
}
