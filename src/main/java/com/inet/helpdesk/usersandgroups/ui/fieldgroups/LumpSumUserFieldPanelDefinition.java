package com.inet.helpdesk.usersandgroups.ui.fieldgroups;

import com.inet.helpdesk.usersandgroups.HDFieldDisplayNameProvider;
import com.inet.usersandgroups.api.ui.fieldgroups.FieldPanelDefinition;
import com.inet.usersandgroups.api.user.UserAccountType;

/**
 * The panel of the lump sums of a user, which are charged for the tickets of the user.
 */
public class LumpSumUserFieldPanelDefinition extends FieldPanelDefinition
{
    /** The key of the panel. */
    public static final String FIELD_PANEL_KEY = "lumpsum";

    /**
     * @param accountType the kind of accounts the panel is shown for
     */
    public LumpSumUserFieldPanelDefinition( UserAccountType accountType )
    {
        super( FIELD_PANEL_KEY, 300, accountType );
    }

    @Override
    public String getDisplayName()
    {
        return HDFieldDisplayNameProvider.MSG.getMsg( "usersandgroupsmanager.fieldPanelDefinition.lumpsum" );
    }
}
