package com.inet.helpdesk.config;

import java.util.Locale;

import com.inet.helpdesk.core.ticketmanager.model.Tickets;
import com.inet.helpdesk.core.ticketmanager.model.tickets.TicketField;

/**
 * Maps the names under which the settings name ticket columns to the ticket fields: the custom
 * fields by their old column names ("BunFeld1" to "BunFeld7") or by their keys ("custom1" to
 * "custom7").
 */
public class AliasMapper
{
    private static final TicketField<?>[] CUSTOM_FIELDS = { Tickets.FIELD_CUSTOM_1, Tickets.FIELD_CUSTOM_2, Tickets.FIELD_CUSTOM_3, Tickets.FIELD_CUSTOM_4,
        Tickets.FIELD_CUSTOM_5, Tickets.FIELD_CUSTOM_6, Tickets.FIELD_CUSTOM_7 };

    /**
     * @param key the name of a column, for example "BunFeld3" or "custom3" (case is ignored), may be
     *            null
     * @return the custom ticket field it names, null if it names none
     */
    @SuppressWarnings( "unchecked" )
    public static TicketField<String> getCustomTicketFieldForKey( String key )
    {
        if( key == null )
        {
            return null;
        }
        String name = key.trim().toLowerCase( Locale.ROOT );
        String number = name.startsWith( "bunfeld" ) ? name.substring( 7 ) : name.startsWith( "custom" ) ? name.substring( 6 ) : null;
        if( number == null || number.length() != 1 || number.charAt( 0 ) < '1' || number.charAt( 0 ) > '7' )
        {
            return null;
        }
        return (TicketField<String>)CUSTOM_FIELDS[number.charAt( 0 ) - '1'];
    }
}
