/*
 * Checks that the mail accounts setting, stored as a JSON array, reads back as an EmailAccountList
 * once the id migrator has been added to the configuration manager, and that a second migrate
 * leaves the stored text as it is. The test swaps the current configuration, and restore puts back
 * the one captured when the instance was made.
 */
package com.inet.helpdesk.mail.reader;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import com.inet.config.Configuration;
import com.inet.config.ConfigurationManager;
import com.inet.helpdesk.config.EmailAccount;
import com.inet.helpdesk.config.EmailAccountList;
import com.inet.helpdesk.config.EmailProtocol;
import com.inet.helpdesk.config.HDConfigKeys;

class EmailAccountIdConfigMigratorTest {

    /**
     * Captured when the test instance is created, which JUnit does for each test method by
     * default, so restore brings back the configuration from before that test.
     */
    private final Configuration before = ConfigurationManager.getInstance().getCurrent();

    @AfterEach
    void restore() {
        ConfigurationManager.getInstance().setCurrent( before );
    }

    @Test
    void accountsConvertToAndFromStoredJsonAndGetMissingIds() throws Exception {
        Configuration config = new Configuration( null );
        // The first account carries id, host, protocol and port; the second has only a name and an
        // encoded password, so it needs an id from the migrator and falls back to IMAP, as
        // asserted below.
        config.put( HDConfigKeys.MAIL_ACCOUNTS, "[{\"id\":\"a1\",\"account\":\"support\",\"host\":\"127.0.0.1\",\"protocol\":\"POP3\",\"port\":110},"
                        + "{\"account\":\"sales\",\"password\":\"" + encoded( "secret" ) + "\"}]" );
        ConfigurationManager.getInstance().setCurrent( config );
        ConfigurationManager.getInstance().addConfigurationMigrator( new EmailAccountIdConfigMigrator() );

        EmailAccountList accounts = HDConfigKeys.MAIL_ACCOUNTS.getCurrent();
        assertEquals( 2, accounts.size() );
        EmailAccount support = accounts.getById( "a1" );
        assertEquals( EmailProtocol.POP3, support.getProtocol() );
        assertEquals( 110, support.getPort() );
        EmailAccount sales = accounts.get( "sales" );
        assertNotNull( sales.getID() );
        assertEquals( "secret", sales.getPasswordDecoded() );
        assertEquals( EmailProtocol.IMAP, sales.getProtocol() );
        // toString gives text that valueOf parses back into an equal list.
        assertEquals( accounts, EmailAccountList.valueOf( accounts.toString() ) );

        // Taken after the first migration; a second run must not change it.
        String migrated = config.get( HDConfigKeys.MAIL_ACCOUNTS );
        new EmailAccountIdConfigMigrator().migrate( config );
        assertEquals( migrated, config.get( HDConfigKeys.MAIL_ACCOUNTS ) );
    }

    /**
     * Builds the stored form of a password through EmailAccount's own encoding, which
     * getPasswordDecoded must reverse.
     */
    private static String encoded( String password ) {
        EmailAccount account = new EmailAccount();
        account.setPasswordDecoded( password );
        return account.getPasswordEncoded();
    }
}
