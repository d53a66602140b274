/*
 * Runs the two configuration migrators on fresh Configuration objects and checks what they store.
 * The second test also puts the generated id into the current configuration, checks that a ticket
 * id written for a mail subject carries it and can be read back, and clears it in finally.
 */
package com.inet.helpdesk.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import org.junit.jupiter.api.Test;

import com.inet.config.ConfigKey;
import com.inet.config.Configuration;
import com.inet.config.ConfigurationManager;
import com.inet.helpdesk.config.HDConfigKeys;
import com.inet.helpdesk.core.ticketmanager.model.Tickets;
import com.inet.lib.json.Json;

import srv.mail.TicketIdIdentifier;

/**
 * The migrators the plug-in adds: the plug-in ids of the activation setting in lower case, and a server id for the
 * ticket ids in mail subjects.
 */
class PluginMigratorsTest {

    @Test
    void pluginIdsAreStoredInLowerCase() throws Exception {
        Configuration config = new Configuration( null );
        // "Reporting" and "reporting" both become "reporting" in lower case; the expected map
        // holds true for it.
        config.put( ConfigKey.PLUGINS_ACTIVATED, "{\"HelpDesk\":true,\"Reporting\":false,\"reporting\":true}" );
        new PluginsIdMigrator().migrate( config );
        assertEquals( Map.of( "helpdesk", true, "reporting", true ), new Json().fromJson( config.get( ConfigKey.PLUGINS_ACTIVATED ), Map.class ) );

        // Already in lower case, so the text, spaces included, is expected to stay unchanged, not
        // to be written back in another form.
        config.put( ConfigKey.PLUGINS_ACTIVATED, "{ \"datasource\" : false }" );
        new PluginsIdMigrator().migrate( config );
        assertEquals( "{ \"datasource\" : false }", config.get( ConfigKey.PLUGINS_ACTIVATED ), "an up to date setting stays as it is" );
    }

    @Test
    void missingServerIdOfTicketIdsIsCreatedAndRecognised() throws Exception {
        Configuration config = new Configuration( null );
        new TicketIdUidConfigMigrator().migrate( config );
        // Read from the raw properties; the id is four characters, capital letters or the digits 2
        // to 9.
        String uid = config.getProperties().getProperty( HDConfigKeys.TICKET_ID_SERVER_UID.getKey() );
        assertTrue( uid.matches( "[A-Z2-9]{4}" ), uid );
        new TicketIdUidConfigMigrator().migrate( config );
        assertEquals( uid, config.get( HDConfigKeys.TICKET_ID_SERVER_UID ), "a stored id stays" );

        // An empty id set on purpose must survive the migrator and is not replaced by a new one.
        config.put( HDConfigKeys.TICKET_ID_SERVER_UID, "" );
        new TicketIdUidConfigMigrator().migrate( config );
        assertEquals( "", config.get( HDConfigKeys.TICKET_ID_SERVER_UID ), "an empty id is a choice and stays" );

        Configuration current = ConfigurationManager.getInstance().getCurrent();
        current.put( HDConfigKeys.TICKET_ID_SERVER_UID, uid );
        try {
            // The ticket id is wrapped in a reply prefix and trailing text, and the subject must
            // contain the stored id followed by "]".
            String subject = "Re: " + Tickets.getTicketIDForEmailSubject( 4711 ) + " printer";
            assertTrue( subject.contains( uid + "]" ), subject );
            assertEquals( 4711, TicketIdIdentifier.testForIDs( subject ) );
        } finally {
            // Clears the id again so later tests see the current configuration without it.
            current.put( HDConfigKeys.TICKET_ID_SERVER_UID, null );
        }
    }
}
