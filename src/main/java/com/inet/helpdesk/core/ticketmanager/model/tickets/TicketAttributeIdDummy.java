/*
 * A plain Field for the key ticketid with no default value, labelled with the static ticket field
 * display name for that key.
 */
package com.inet.helpdesk.core.ticketmanager.model.tickets;

import com.inet.helpdesk.usersandgroups.HDFieldDisplayNameProvider;
import com.inet.usersandgroups.api.Field;

public class TicketAttributeIdDummy extends Field<Integer>
{

    /**
     * Create a new field.
     */
    public TicketAttributeIdDummy()
    {
        super( "ticketid", null );
    }

    @Override
    public String getLabel()
    {
        return HDFieldDisplayNameProvider.getStaticTicketFieldDisplayName( getKey() );
    }

}
