package com.inet.helpdesk.mail.reader;

import com.inet.config.Configuration;
import com.inet.config.ConfigurationMigrator;
import com.inet.helpdesk.config.EmailAccount;
import com.inet.helpdesk.config.EmailAccountList;
import com.inet.helpdesk.config.HDConfigKeys;
import com.inet.id.GUID;
import com.inet.lib.json.Json;

/**
 * Migrator for the ID that all mail accounts have to have.
 *
 */
public class EmailAccountIdConfigMigrator implements ConfigurationMigrator {

    /**
     * Assigns a new ID to every mail account that has none.
     */
    @Override
    public void migrate( Configuration config ) {
        String json = config.get( HDConfigKeys.MAIL_ACCOUNTS );
        EmailAccountList emailAccountList = EmailAccountList.valueOf( json );
        boolean changed = false;
        for( EmailAccount acc : emailAccountList ) {
            // Only accounts with a null ID get a new GUID. Accounts with existing IDs, including
            // empty strings, are kept unchanged.
            if( acc.getID() == null ) {
                acc.setId( GUID.generateNew().toString() );
                changed = true;
            }
        }
        // Writes back only when an ID was added, so running the migration again leaves the
        // configuration untouched.
        if( changed ) {
            config.put( HDConfigKeys.MAIL_ACCOUNTS, new Json().toJson( emailAccountList ) );
        }

    }

}
