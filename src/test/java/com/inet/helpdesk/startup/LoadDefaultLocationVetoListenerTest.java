/*
 * Checks that LoadDefaultLocationVetoListener, once the plug-in manager is set to RUNNING, copies
 * the location field definition's default into the default of the user location field. It does so
 * only when that value is a key of the locations map; otherwise the default becomes 0. The test
 * registers a fixed location map, a field settings factory, the listener and the field definition.
 * It then sets RUNNING twice with two different defaults and restores everything in finally.
 */
package com.inet.helpdesk.startup;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Map;

import org.junit.jupiter.api.Test;

import com.inet.fieldsettings.user.UserFieldSettingsManagerFactory;
import com.inet.helpdesk.shared.communication.LocationDataAccess;
import com.inet.helpdesk.userfields.UserFieldSettingManagerHD;
import com.inet.helpdesk.usersandgroups.HDUsersAndGroups;
import com.inet.helpdesk.usersandgroups.ui.fields.user.LocationUserFieldDefinition;
import com.inet.plugin.DynamicExtensionManager;
import com.inet.plugin.ServerPluginManager;
import com.inet.plugin.ServerPluginManager.ServerPluginManagerState;
import com.inet.plugin.ServerPluginManagerListener;
import com.inet.usersandgroups.api.ui.fields.FieldDefinition;

/**
 * When the server runs, the default location of the field settings becomes the default of new users, unless it names
 * no active location.
 */
class LoadDefaultLocationVetoListenerTest {

    @Test
    void defaultLocationIsLoadedUnlessNoActiveLocationHasIt() {
        ServerPluginManager spm = ServerPluginManager.getInstance();
        // The lambda returns the same one-entry map whether or not only active locations are asked
        // for, so 1 is the only known location id.
        LocationDataAccess locations = onlyActive -> Map.of( 1, "Berlin" );
        UserFieldSettingsManagerFactory factory = UserFieldSettingManagerHD::new;
        LocationUserFieldDefinition definition = new LocationUserFieldDefinition( 120 );
        ServerPluginManagerListener listener = new LoadDefaultLocationVetoListener();
        spm.register( LocationDataAccess.class, locations );
        spm.register( UserFieldSettingsManagerFactory.class, factory );
        spm.register( ServerPluginManagerListener.class, listener );
        DynamicExtensionManager.getInstance().register( FieldDefinition.class, definition );
        try {
            // The default is stored as JSON with the id as a string; "1" is a key of the map.
            definition.setDefaultValue( "{\"value\":\"1\"}" );
            // Entering RUNNING is what runs the listener; it is entered a second time below after
            // the default changes.
            spm.setState( ServerPluginManagerState.RUNNING );
            assertEquals( 1, HDUsersAndGroups.FIELD_LOCATION_ID.getDefaultValue() );

            // 99 is not in the map, so the listener falls back to 0.
            definition.setDefaultValue( "{\"value\":\"99\"}" );
            spm.setState( ServerPluginManagerState.RUNNING );
            assertEquals( 0, HDUsersAndGroups.FIELD_LOCATION_ID.getDefaultValue() );
        } finally {
            // The field default is static state seen by other tests, so it is set back to 0 before
            // the registrations are removed.
            HDUsersAndGroups.FIELD_LOCATION_ID.setDefaultValue( 0 );
            spm.unregister( LocationDataAccess.class, locations );
            spm.unregister( UserFieldSettingsManagerFactory.class, factory );
            spm.unregister( ServerPluginManagerListener.class, listener );
            DynamicExtensionManager.getInstance().unregister( FieldDefinition.class, definition );
        }
    }
}
