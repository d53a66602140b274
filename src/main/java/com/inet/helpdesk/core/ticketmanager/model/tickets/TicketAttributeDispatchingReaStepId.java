package com.inet.helpdesk.core.ticketmanager.model.tickets;

import com.inet.helpdesk.core.ticketmanager.model.TicketVOSingle;
import com.inet.search.SearchTag;
import com.inet.search.tokenizers.GuidTokenizer;

/**
 * Holds the Integer id of a ReaStep; null is accepted by validate.
 */
public class TicketAttributeDispatchingReaStepId extends TicketAttribute<Integer>
{

    /**
     * The ReaStep that will be send to the enduser.
     */
    public static final String KEY = "dispatchingreastepid";

    /**
     * Create a new field.
     */
    public TicketAttributeDispatchingReaStepId()
    {
        super( createSearchTag() );
    }

    private static SearchTag createSearchTag()
    {
        return new SearchTag( KEY, GuidTokenizer.INSTANCE, 100 );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void validate( Integer value )
    {
        // Null passes; only the inherited checks apply.
        super.validate( value );
        if( value == null )
        {
            return;
        }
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
        // The slave's own value is used, so an enduser of a slave sees that ticket's dispatching
        // step, not the master's.
        return slave;
    }
}
