package com.inet.helpdesk.plugin;

import java.security.SecureRandom;

import com.inet.config.Configuration;
import com.inet.config.ConfigurationMigrator;
import com.inet.helpdesk.config.HDConfigKeys;

/**
 * Migrator for the id of this server that the ticket ids in mail subjects carry after the encoded ticket id
 * ({@link HDConfigKeys#TICKET_ID_SERVER_UID}), so that the mails of two servers are not taken for each other's.
 * Settings that store none get a new one: four random upper case letters and digits. A stored value, also an empty
 * one, stays.
 */
public class TicketIdUidConfigMigrator implements ConfigurationMigrator
{
    private static final String       CHARS  = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";

    private static final SecureRandom RANDOM = new SecureRandom();

    /**
     * Stores a new server id for the ticket ids if the settings have none.
     */
    @Override
    public void migrate( Configuration config )
    {
        if( config.getProperties().getProperty( HDConfigKeys.TICKET_ID_SERVER_UID.getKey() ) != null )
        {
            return;
        }
        StringBuilder uid = new StringBuilder();
        for( int i = 0; i < 4; i++ )
        {
            uid.append( CHARS.charAt( RANDOM.nextInt( CHARS.length() ) ) );
        }
        config.put( HDConfigKeys.TICKET_ID_SERVER_UID, uid.toString() );
    }
}
