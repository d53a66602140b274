/*
 * Stores a new OAuth refresh token for one email account. accept sets the token on each entry of
 * the configured account list whose ID matches this account's, then writes the whole list back as
 * JSON under the mail accounts key of the current configuration.
 */
package com.inet.helpdesk.config;

import com.inet.config.ConfigurationManager;
import com.inet.helpdesk.mail.reader.EmailReader_Main;
import com.inet.lib.json.Json;

import java.util.Objects;
import java.util.function.Consumer;

import javax.annotation.Nonnull;

/**
 * Callback to update refresh tokens.
 */
public class EmailAccountSaver implements Consumer<String>
{

    /**
     * Only its ID is read here; the new token goes to the list entries, not to this object.
     */
    private EmailAccount account;

    public EmailAccountSaver( @Nonnull EmailAccount account )
    {
        this.account = account;
    }

    @Nonnull
    public static Object getMonitor()
    {
        return EmailAccountSaver.class;
    }

    @Override
    public void accept( String newRefreshToken )
    {
        // Holding the class-object lock keeps two saves from interleaving their read-modify-write
        // of the stored list.
        synchronized( getMonitor() )
        {
            EmailAccountList accounts = EmailReader_Main.MAIL_ACCOUNTS.get();
            for( EmailAccount ea : accounts )
            {
                if( Objects.equals( account.getID(), ea.getID() ) )
                {
                    ea.setRefreshToken( newRefreshToken );
                }
            }
            String value = new Json().toJson( accounts );
            ConfigurationManager.getInstance().getCurrent().put( HDConfigKeys.MAIL_ACCOUNTS, value );
        }
    }
}
