package com.inet.helpdesk.usersandgroups.ui.fieldgroups;

import com.inet.helpdesk.usersandgroups.HDFieldDisplayNameProvider;
import com.inet.usersandgroups.api.user.UserAccountType;
import com.inet.usersandgroups.api.ui.fieldgroups.FieldPanelDefinition;

/**
 * The panel of the resources a standard user is a member of.
 */
public class ResourcesStandardUserFieldPanelDefinition extends FieldPanelDefinition
{
    /** The key of the panel. */
    public static final String FIELD_GROUP_KEY = "user.resources.standard";

    /**
     * Creates the panel.
     */
    public ResourcesStandardUserFieldPanelDefinition()
    {
        super( FIELD_GROUP_KEY, 400, UserAccountType.Standard );
    }

    @Override
    public String getDisplayName()
    {
        return HDFieldDisplayNameProvider.MSG.getMsg( "usersandgroupsmanager.fieldPanelDefinition.resources" );
    }
}
