package com.inet.helpdesk.core.ticketmanager.model.tickets;

import com.inet.helpdesk.core.ticketmanager.model.TicketVOSingle;
import com.inet.search.SearchDataType;
import com.inet.search.SearchTag;
import com.inet.usersandgroups.api.BasicFieldValidation;

/**
 * Whether or not this Ticket has associated attachments
 */
public class TicketAttributeHasAttachments extends TicketAttribute<Boolean>
{

    /**
     * Ticket has attachments
     */
    public static final String KEY = "attachments";

    /**
     * Database representation of <code>false</code>
     */
    private static final Integer FALSE = 0;

    /**
     * Database representation of <code>true</code>
     */
    private static final Integer TRUE = 1;

    /**
     * Create a new field.
     */
    public TicketAttributeHasAttachments()
    {
        // Defaults to false, and validate rejects null.
        super( createSearchTag(), false );
    }

    private static SearchTag createSearchTag()
    {
        // The search tag is typed Integer while the value is Boolean; valueAsInt gives the
        // matching 1 or 0.
        return new SearchTag( KEY, SearchDataType.Integer, false, 100 );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void validate( Boolean value )
    {
        super.validate( value );
        BasicFieldValidation.throwIfNull( value );
    }

    /**
     * Convert between former boolean int value and current pure boolean
     * 
     * @param value the actual attribute value
     * @return legacy int value
     */
    public static Integer valueAsInt( boolean value )
    {
        // true maps to 1 and false to 0.
        return value ? TRUE : FALSE;
    }

    /**
     * @see TicketAttribute#getValueSourceForSlaveTicketForEnduser(TicketVOSingle, TicketVOSingle)
     * 
     * @param master the master ticket, never null
     * @param slave the slave ticket, never null
     * @return the slave ticket
     */
    @Override
    public TicketVOSingle getValueSourceForSlaveTicketForEnduser( TicketVOSingle master, TicketVOSingle slave )
    {
        // A slave ticket shows its own attachments flag, not the master's.
        return slave;
    }

    @Override
    public String getLabel()
    {
        return null;
    }
}
