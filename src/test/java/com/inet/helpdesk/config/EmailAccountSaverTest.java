/*
 * Checks that an account saver built from a parsed copy of a stored mail account writes a new
 * refresh token back into the current configuration's account list.
 */
package com.inet.helpdesk.config;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import com.inet.config.Configuration;
import com.inet.config.ConfigurationManager;

class EmailAccountSaverTest {
    @Test
    void newRefreshTokenIsStored() throws Exception {
        Configuration config = new Configuration( null );
        config.put( HDConfigKeys.MAIL_ACCOUNTS, "[{\"id\":\"a1\",\"account\":\"support\",\"provider\":\"p\",\"refreshToken\":\"old\"}]" );
        ConfigurationManager.getInstance().setCurrent( config );
        EmailAccount copy = EmailAccountList.valueOf( config.get( HDConfigKeys.MAIL_ACCOUNTS ) ).getById( "a1" );
        // The copy was parsed separately from the stored JSON. The assertion parses the
        // configuration again, so it can only see "new" if accept wrote the token into the
        // configuration.
        new EmailAccountSaver( copy ).accept( "new" );
        assertEquals( "new", EmailAccountList.valueOf( config.get( HDConfigKeys.MAIL_ACCOUNTS ) ).getById( "a1" ).getRefreshToken() );
    }
}
