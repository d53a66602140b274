package com.inet.helpdesk.userfields;

import com.inet.config.structure.model.ConfigConditionAction;
import com.inet.config.structure.model.ConfigValidationMsg;
import com.inet.config.structure.provider.AbstractStructureProvider;
import com.inet.config.structure.provider.ConfigStructureSettings;
import com.inet.usersandgroups.api.ui.fields.user.UF_Visibility;

import java.util.ArrayList;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * The part of the field settings of the users that the HelpDesk adds: the texts of its properties
 * (bundle {@code com.inet.helpdesk.userfields.i18n.ConfigStructure}) and the check that a field which
 * is hidden from everybody is not shown in the dialog of a new user.
 */
public class HDUserFieldsConfigStructureProvider extends AbstractStructureProvider
{
    /** The property that shows a field in the dialog of a new user. */
    public static final String PROPERTY_SHOW_FOR_NEW_USER = "showFieldForNewUser";

    @Override
    public void validate( @Nullable String categoryKey, @Nonnull ArrayList<ConfigValidationMsg> messages, @Nonnull ArrayList<ConfigConditionAction> conditions,
                          @Nonnull ConfigStructureSettings settings )
    {
        boolean hidden = UF_Visibility.COMPLETELY_HIDDEN.getKey().equals( settings.getValue( "users_visibility" ) );
        if( hidden && Boolean.parseBoolean( settings.getValue( PROPERTY_SHOW_FOR_NEW_USER ) ) )
        {
            messages.add( new ConfigValidationMsg( ConfigValidationMsg.Type.Invalid, translate( settings, "fields.user.hd.showInNewUserDialog.hidden" ),
                                                   PROPERTY_SHOW_FOR_NEW_USER ) );
        }
    }
}
