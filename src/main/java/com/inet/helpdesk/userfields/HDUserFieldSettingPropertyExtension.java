/*
 * Adds a boolean "showFieldForNewUser" setting to each user field and a rule that enables it
 * depending on that field's "users_visibility" property. The settings framework calls
 * addProperties and addConditions through the UserFieldSettingsPropertyExtension interface. Both
 * methods use the same literal property name, and UserFieldSettingManagerHD uses it too when
 * filling defaults, so all three strings must stay equal.
 */
package com.inet.helpdesk.userfields;

import com.inet.config.structure.model.BooleanConfigProperty;
import com.inet.config.structure.model.ConfigConditionAction;
import com.inet.config.structure.model.ConfigProperty;
import com.inet.config.structure.provider.ConditionGenerator;
import com.inet.fieldsettings.user.extension.UserFieldSettingsPropertyExtension;
import com.inet.http.servlet.ClientLocale;
import com.inet.usersandgroups.api.ui.fields.user.UF_Visibility;

import java.util.ArrayList;
import java.util.List;

/**
 * This class adds the property to show a field in the new user dialog to the user field settings. The property is
 * only enabled for fields that are not completely hidden.
 */
public class HDUserFieldSettingPropertyExtension implements UserFieldSettingsPropertyExtension
{

    /**
     * Set once by the constructor and used only to translate the property label.
     */
    private HDUserFieldsConfigStructureProvider structureProvider;

    /**
     * @param structureProvider provider for the structure prop, needed for translations
     */
    public HDUserFieldSettingPropertyExtension( HDUserFieldsConfigStructureProvider structureProvider )
    {
        this.structureProvider = structureProvider;
    }

    @Override
    public void addProperties( List<ConfigProperty> propertyList )
    {
        // The label is translated into the calling thread's client locale each time the list is
        // built, so each request sees its own language. The initial value string is "false".
        propertyList.add( new BooleanConfigProperty( 0, "showFieldForNewUser", Boolean.class.getSimpleName(),
                                                     structureProvider.translate( ClientLocale.getThreadLocale(),
                                                                                  "fields.user.hd.showInNewUserDialog" ),
                                                     null, null, "false" ) );
    }

    @Override
    public void addConditions( ArrayList<ConfigConditionAction> conditions )
    {
        // The rule is NOT(users_visibility == COMPLETELY_HIDDEN), attached as an enable action for
        // showFieldForNewUser, so every other visibility value leaves the setting enabled.
        ConditionGenerator g = new ConditionGenerator();
        conditions.add( g.enableActionFor(
                                           g.createCondition().not(
                                                                    g.createCondition().property( "users_visibility" )
                                                                     .equals()
                                                                     .value( UF_Visibility.COMPLETELY_HIDDEN ) ),
                                           "showFieldForNewUser" ) );
    }
}
