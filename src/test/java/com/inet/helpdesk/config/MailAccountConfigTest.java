/*
 * Covers two paths of the mail-account configuration. The first test stores one IMAP account with
 * SSL as JSON and lists it through HDConfigStructureProvider for the mail-accounts page. It then
 * edits the listed row and saves the list back through the same provider. The second test starts a
 * GreenMail IMAP server on a free port and runs the provider's "helpdesk.testemail" validation,
 * once with the right password and once with a wrong one. The current configuration is put back
 * after each test.
 */
package com.inet.helpdesk.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;
import com.inet.config.Configuration;
import com.inet.config.ConfigurationManager;
import com.inet.config.structure.model.ConfigProperty;
import com.inet.config.structure.model.ConfigValidationMsg;
import com.inet.config.structure.provider.ConfigStructureSettings;
import com.inet.helpdesk.TestDatabase;
import com.inet.helpdesk.core.data.ServerValuesConnector;
import com.inet.helpdesk.data.ServerValuesConnectorImpl;
import com.inet.lib.json.Json;
import com.inet.plugin.ServerPluginManager;

/**
 * Job 4 of the configuration: the mail-account list converts to and from its stored JSON (the refresh
 * token masked towards the client and restored on save), and the test action of the account dialog
 * reports a working IMAP account and a wrong password.
 */
class MailAccountConfigTest {

    /**
     * Captured per test instance, so restore reinstates whatever configuration was current before
     * the test.
     */
    private final Configuration before = ConfigurationManager.getInstance().getCurrent();

    @AfterEach
    void restore() {
        ConfigurationManager.getInstance().setCurrent( before );
    }

    @Test
    @SuppressWarnings( "unchecked" )
    void listMasksTheTokenAndSaveRestoresIt() throws Exception {
        Configuration config = new Configuration( null );
        config.put( HDConfigKeys.MAIL_ACCOUNTS, "[{\"id\":\"a1\",\"account\":\"support\",\"host\":\"mail.test\",\"protocol\":\"IMAP\",\"ssl\":true,"
                        + "\"port\":993,\"refreshToken\":\"secret-token\"}]" );
        ConfigurationManager.getInstance().setCurrent( config );
        ServerValuesConnector values = new ServerValuesConnectorImpl();
        // The provider needs a ServerValuesConnector while listing; it is unregistered in the
        // finally block so it does not stay registered for other tests.
        ServerPluginManager.getInstance().register( ServerValuesConnector.class, values );
        try( TestDatabase db = TestDatabase.create( "hd_test_ma_list" ) ) {
            HDConfigStructureProvider provider = new HDConfigStructureProvider( db.getFactory() );
            Set<ConfigProperty> properties = new LinkedHashSet<>();
            // addPropertiesTo fills the set; the LinkedHashSet keeps insertion order, so
            // iterator().next() below is the first property added, the account list.
            provider.addPropertiesTo( properties, "helpdesk.main.mailaccounts.main", true, settings( config, Map.of() ) );
            List<HashMap<String, String>> rows = (List<HashMap<String, String>>)properties.iterator().next().getValue();
            HashMap<String, String> row = rows.get( 0 );
            // The listed row masks the token as "xxxxxx", joins protocol and SSL into "IMAP +
            // SSL", and shows 993 both as port and under portIMAPSSL.
            assertEquals( List.of( "xxxxxx", "IMAP + SSL", "993", "993" ),
                          List.of( row.get( "refreshToken" ), row.get( "protocol" ), row.get( "port" ), row.get( "portIMAPSSL" ) ) );

            row.put( "account", "helpdesk" );
            String value = new Json().toJson( rows );
            // The JSON is passed both as the saved value and as the changed entry of the settings.
            provider.save( HDConfigKeys.MAIL_ACCOUNTS.getKey(), value, settings( config, Map.of( HDConfigKeys.MAIL_ACCOUNTS.getKey(), value ) ) );
            EmailAccount saved = EmailAccountList.valueOf( config.get( HDConfigKeys.MAIL_ACCOUNTS ) ).getById( "a1" );
            assertEquals( List.of( "helpdesk", "secret-token", "mail.test", "993" ),
                          List.of( saved.getAccount(), saved.getRefreshToken(), saved.getHost(), String.valueOf( saved.getPort() ) ) );
            assertTrue( saved.getSSL() );
        } finally {
            ServerPluginManager.getInstance().unregister( ServerValuesConnector.class, values );
        }
    }

    @Test
    void testActionReportsSuccessAndAWrongPassword() throws Exception {
        // Port 0 with dynamicPort lets the server pick a free port, which the dialog reads from
        // getImap().getPort().
        GreenMail mailServer = new GreenMail( new ServerSetup( 0, "127.0.0.1", ServerSetup.PROTOCOL_IMAP ).dynamicPort() );
        mailServer.start();
        try {
            // Account address, login and password; the dialog signs in with the login "support".
            mailServer.setUser( "support@example.test", "support", "secret" );
            Configuration config = new Configuration( null );
            ConfigurationManager.getInstance().setCurrent( config );
            // Built without a database factory; the test action needs only the dialog values.
            HDConfigStructureProvider provider = new HDConfigStructureProvider( null );
            Map<String, String> dialog = new HashMap<>( Map.of( "account", "support", "host", "127.0.0.1", "protocol", "IMAP", "portIMAP",
                                                                String.valueOf( mailServer.getImap().getPort() ), "password", "secret" ) );

            ArrayList<ConfigValidationMsg> messages = new ArrayList<>();
            provider.validate( "helpdesk.testemail", messages, new ArrayList<>(), settings( config, dialog ) );
            assertEquals( ConfigValidationMsg.Type.Info, messages.get( 0 ).getType() );

            // Same dialog with a wrong password; the list is cleared first so index 0 holds the
            // new result.
            dialog.put( "password", "wrong" );
            messages.clear();
            provider.validate( "helpdesk.testemail", messages, new ArrayList<>(), settings( config, dialog ) );
            assertEquals( ConfigValidationMsg.Type.Invalid, messages.get( 0 ).getType() );
            // The second argument shows the full message if the prefix check fails.
            assertTrue( messages.get( 0 ).getMessage().startsWith( "The connection to the mail account failed: " ), messages.get( 0 ).getMessage() );
        } finally {
            // Stopped in finally so the server thread and port are released even when an assertion
            // fails.
            mailServer.stop();
        }
    }

    /**
     * Wraps the configuration and the given changes in English settings.
     */
    private static ConfigStructureSettings settings( Configuration config, Map<String, String> changed ) {
        return new ConfigStructureSettings( config, changed, Locale.ENGLISH );
    }
}
