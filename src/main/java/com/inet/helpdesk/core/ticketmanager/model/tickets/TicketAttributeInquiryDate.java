package com.inet.helpdesk.core.ticketmanager.model.tickets;

import com.inet.helpdesk.core.ticketmanager.model.TicketVOSingle;
import com.inet.helpdesk.usersandgroups.HDFieldDisplayNameProvider;
import com.inet.search.SearchDataType;
import com.inet.search.SearchTag;
import com.inet.usersandgroups.api.BasicFieldValidation;

/**
 * The date when the inquiry was issued
 */
public class TicketAttributeInquiryDate extends TicketAttribute<Long>
{

    public static final String KEY = "inquirydate";

    /**
     * Create a new field.
     */
    public TicketAttributeInquiryDate()
    {
        super( createSearchTag() );
    }

    private static SearchTag createSearchTag()
    {
        return new SearchTag( KEY, SearchDataType.Date, false, 100,
            ()->HDFieldDisplayNameProvider.getStaticTicketFieldDisplayName( KEY ) );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void validate( Long value )
    {
        // An inquiry date is mandatory: null fails validation, unlike the closed date.
        super.validate( value );
        BasicFieldValidation.throwIfNull( value );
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
        // Enduser views of a slave ticket show the slave's own inquiry date.
        return slave;
    }
}
