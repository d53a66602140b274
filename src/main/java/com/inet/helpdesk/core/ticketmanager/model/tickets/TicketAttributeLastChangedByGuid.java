package com.inet.helpdesk.core.ticketmanager.model.tickets;

import com.inet.helpdesk.core.ticketmanager.model.TicketVOSingle;
import com.inet.id.GUID;
import com.inet.search.SearchDataType;
import com.inet.search.SearchTag;
import com.inet.search.tokenizers.GuidTokenizer;

/**
 * Guid of the user who changed this ticket last
 */
public class TicketAttributeLastChangedByGuid extends TicketAttribute<GUID>
{

    /**
     * Guid of the last user who changed this ticket
     */
    public static final String KEY = "lastchangedbyid";

    /**
     * Create a new field.
     */
    public TicketAttributeLastChangedByGuid()
    {
        // There is no default, so a ticket without a recorded editor holds null.
        super( createSearchTag(), null );
    }

    private static SearchTag createSearchTag()
    {
        return new SearchTag( KEY, SearchDataType.ID, true, GuidTokenizer.INSTANCE, 100 );
    }

    /**
     * Returning the same instance means copies of a ticket share the GUID object.
     */
    @Override
    public GUID copyValue( GUID value )
    {
        // GUIDs are immutable
        return value;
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
        // Enduser views of a slave ticket show who last changed the master.
        return master;
    }
}
