package com.inet.helpdesk.core.ticketmanager.model.tickets;

import com.inet.helpdesk.core.ticketmanager.model.TicketVOSingle;
import com.inet.helpdesk.usersandgroups.HDFieldDisplayNameProvider;
import com.inet.search.SearchTag;
import com.inet.search.tokenizers.TextSearchTokenizer;
import com.inet.usersandgroups.api.BasicFieldValidation;

/**
 * The way the ticket came in, for example the mail account its request was read from; null for a
 * ticket that was not created from a mail.
 */
public class TicketAttributeEmailEingang extends TicketAttribute<String>
{
    /** The key. */
    public static final String KEY = "emaileingang";

    /**
     * Create a new field.
     */
    public TicketAttributeEmailEingang()
    {
        super( new SearchTag( KEY, TextSearchTokenizer.DEFAULT, 100, () -> HDFieldDisplayNameProvider.getStaticTicketFieldDisplayName( KEY ) ) );
    }

    @Override
    public void validate( String value )
    {
        super.validate( value );
        BasicFieldValidation.throwIfLengthExceedsLimit( value, 255 );
    }

    /**
     * Each ticket keeps the way it came in.
     */
    @Override
    public TicketVOSingle getValueSourceForSlaveTicketForEnduser( TicketVOSingle master, TicketVOSingle slave )
    {
        return slave;
    }
}
