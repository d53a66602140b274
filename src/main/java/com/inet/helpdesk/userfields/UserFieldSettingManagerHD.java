/*
 * Adds helpdesk behaviour to user field settings handling. When defaults are filled,
 * "showFieldForNewUser" is seeded as true for five built-in fields and false for the rest, without
 * overwriting a stored value. Creating and registering a custom user field also registers a
 * ticket-owner TicketFieldDefinition for it with DynamicExtensionManager. Unregistering removes
 * the definitions keyed "ticketowner." plus the setting key, so these two methods must be changed
 * together.
 */
package com.inet.helpdesk.userfields;

import com.inet.fieldsettings.api.model.GenericFieldSetting;
import com.inet.fieldsettings.user.UserFieldSettingsManager;
import com.inet.helpdesk.core.ticketmanager.fielddefinitions.AbstractTicketFieldDefinitionForTicketOwner;
import com.inet.helpdesk.core.ticketmanager.ui.model.TicketFieldDefinition;
import com.inet.helpdesk.usersandgroups.HDUsersAndGroups;
import com.inet.plugin.DynamicExtensionManager;
import com.inet.usersandgroups.UsersAndGroups;
import com.inet.usersandgroups.api.UserField;
import com.inet.usersandgroups.api.ui.fields.user.UserFieldDefinition;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Override of the default {@link UserFieldSettingsManager} that is needed so that we can manage some Helpdesk specific
 * magic.
 */
public class UserFieldSettingManagerHD extends UserFieldSettingsManager
{

    @Override
    protected String setSpecificDefaultValues( UserFieldDefinition def, Map<String, String> properties )
    {
        // The parent's default value is computed first and returned unchanged; this override only
        // adds the showFieldForNewUser entry.
        String defaultValue = super.setSpecificDefaultValues( def, properties );
        if( def == null )
        {
            // default is false!
            properties.putIfAbsent( "showFieldForNewUser", "false" );
        }
        else
        {
            List<String> defaultActivatedKeys = new ArrayList<>();
            defaultActivatedKeys.add( UsersAndGroups.FIELD_EMAIL.getKey() );
            defaultActivatedKeys.add( UsersAndGroups.FIELD_FIRSTNAME.getKey() );
            defaultActivatedKeys.add( UsersAndGroups.FIELD_LASTNAME.getKey() );
            defaultActivatedKeys.add( HDUsersAndGroups.FIELD_GROUP_ID.getKey() );
            defaultActivatedKeys.add( HDUsersAndGroups.FIELD_LOCATION_ID.getKey() );
            // The match is by exact field key; for example, the email field yields "true" and any
            // custom field yields "false". putIfAbsent keeps a value already in the map, so a
            // saved choice wins over these defaults.
            if( defaultActivatedKeys.contains( def.getFieldKey() ) )
            {
                properties.putIfAbsent( "showFieldForNewUser", "true" );
            }
            else
            {
                properties.putIfAbsent( "showFieldForNewUser", "false" );
            }
        }
        return defaultValue;
    }

    @Override
    protected <T> Map.Entry<UserFieldDefinition, UserField<?>> createAndRegisterForCustom( GenericFieldSetting setting )
    {
        Map.Entry<UserFieldDefinition, UserField<?>> result = super.createAndRegisterForCustom( setting );

        /**
         * Create TicketFieldDefinition for the UserField
         */
        AbstractTicketFieldDefinitionForTicketOwner extra = new AbstractTicketFieldDefinitionForTicketOwner( result.getKey(),
                                                                                                             200 + setting.getSortPriority() );
        // The sort priority is the setting's priority plus 200; for example, a priority of 5 gives
        // 205. Registration happens only after the parent call has returned.
        DynamicExtensionManager.getInstance().register( TicketFieldDefinition.class, extra );
        return result;
    }

    @Override
    protected UserField unregisterForCustom( GenericFieldSetting setting )
    {
        UserField result = super.unregisterForCustom( setting );
        // Only TicketFieldDefinitions whose field key equals this string are unregistered; for
        // example, a setting key "room2" gives "ticketowner.room2".
        String ownerFieldkey = "ticketowner." + setting.getKey();
        DynamicExtensionManager.getInstance()
                .get( TicketFieldDefinition.class )
                .forEach( def -> {
                    if( ownerFieldkey.equals( def.getFieldKey() ) )
                    {
                        DynamicExtensionManager.getInstance().unregister( TicketFieldDefinition.class, def );
                        return;
                    }
                } );
        return result;
    }
}
