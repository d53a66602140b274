package com.inet.helpdesk.core.ticketmanager.model.tickets;

import com.inet.helpdesk.core.ticketmanager.model.TicketVOSingle;
import com.inet.helpdesk.usersandgroups.HDFieldDisplayNameProvider;
import com.inet.search.SearchDataType;
import com.inet.search.SearchTag;
import com.inet.usersandgroups.api.BasicFieldValidation;

/**
 * The date when this ticket was last changed
 */
public class TicketAttributeLastChanged extends TicketAttribute<Long>
{

    /**
     * date when this ticket was last changed
     */
    public static final String KEY = "lastchanged";

    /**
     * Create a new field.
     */
    public TicketAttributeLastChanged()
    {
        super( createSearchTag() );
    }

    private static SearchTag createSearchTag()
    {
        return new SearchTag( KEY, SearchDataType.Date, false, 100,
            () -> HDFieldDisplayNameProvider.getStaticTicketFieldDisplayName( KEY ) );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void validate( Long value )
    {
        // The value must be set and must not be negative; either case fails validation.
        super.validate( value );
        BasicFieldValidation.throwIfNull( value );
        BasicFieldValidation.throwIfNegative( value.longValue() );
    }

    /**
     * @see TicketAttribute#getValueSourceForSlaveTicketForEnduser(TicketVOSingle, TicketVOSingle)
     * 
     * @param master the master ticket, never null
     * @param slave the slave ticket, never null
     * @return the master ticket
     */
    @Override
    public TicketVOSingle getValueSourceForSlaveTicketForEnduser( TicketVOSingle master, TicketVOSingle slave )
    {
        // Enduser views of a slave ticket show when the master was last changed.
        return master;
    }
}
