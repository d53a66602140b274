package com.inet.helpdesk.startup;

import java.io.IOException;
import java.util.List;

import com.inet.fieldsettings.user.UserFieldSettingsManagerFactory;
import com.inet.helpdesk.core.HDLogger;
import com.inet.helpdesk.shared.communication.LocationDataAccess;
import com.inet.helpdesk.usersandgroups.HDUsersAndGroups;
import com.inet.lib.util.StringFunctions;
import com.inet.plugin.DynamicExtensionManager;
import com.inet.plugin.ServerPluginManager;
import com.inet.plugin.ServerPluginManager.ServerPluginManagerState;
import com.inet.plugin.ServerPluginManagerListener;
import com.inet.usersandgroups.api.ui.fields.FieldDefinition;
import com.inet.usersandgroups.api.ui.fields.user.UserFieldDefinition;

/**
 * Loads the default location of new users once the server runs (registered while the field settings plug-in is
 * loaded): the default value that the field settings give the location field becomes the default of
 * {@link HDUsersAndGroups#FIELD_LOCATION_ID}. A default that names no active location is vetoed: it is logged, and the
 * field gets no location (0) as default.
 */
public class LoadDefaultLocationVetoListener implements ServerPluginManagerListener
{
    /**
     * Loads the default location when the plug-in manager runs.
     */
    @Override
    public void stateChanged( ServerPluginManagerState state )
    {
        if( state != ServerPluginManagerState.RUNNING )
        {
            return;
        }
        ServerPluginManager spm = ServerPluginManager.getInstance();
        List<UserFieldSettingsManagerFactory> factories = spm.get( UserFieldSettingsManagerFactory.class );
        UserFieldDefinition<?> definition = null;
        for( FieldDefinition def : DynamicExtensionManager.getInstance().get( FieldDefinition.class ) )
        {
            if( def instanceof UserFieldDefinition && HDUsersAndGroups.FIELD_LOCATION_ID.getKey().equals( ( (UserFieldDefinition<?>)def ).getFieldKey() ) )
            {
                definition = (UserFieldDefinition<?>)def;
            }
        }
        if( factories.isEmpty() || definition == null )
        {
            return;
        }
        String value = factories.get( 0 ).create().getProperties( definition ).get( "defaultvalue" );
        if( StringFunctions.isEmpty( value ) )
        {
            return;
        }
        try
        {
            int locationID = Integer.parseInt( value.trim() );
            if( locationID != 0 && !spm.getSingleInstance( LocationDataAccess.class ).getAllDisplayNames( true ).containsKey( locationID ) )
            {
                throw new IllegalArgumentException( "no active location has the id " + locationID );
            }
            HDUsersAndGroups.FIELD_LOCATION_ID.setDefaultValue( locationID );
        }
        catch( IllegalArgumentException | IOException e )
        {
            HDLogger.warn( "The default location \"" + value + "\" of new users is not taken: " + e.getMessage() );
            HDUsersAndGroups.FIELD_LOCATION_ID.setDefaultValue( 0 );
        }
    }
}
