package com.inet.helpdesk.core.ticketmanager.model.argcontainers;

import com.inet.annotations.JsonData;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * The ids of the tickets an action works on besides its own ticket, for example the tickets to bundle with it. As
 * JSON: {"ticketIDs":[12,13]}.
 */
@JsonData
public class TicketIDs
{
    private ArrayList<Integer> ticketIDs;

    /**
     * @param ticketIDs the ids of the tickets
     */
    public TicketIDs( Collection<Integer> ticketIDs )
    {
        this.ticketIDs = new ArrayList<>( ticketIDs );
    }

    /**
     * @return the ids of the tickets, empty if none are given
     */
    public List<Integer> getTicketIDs()
    {
        return ticketIDs == null ? new ArrayList<>() : new ArrayList<>( ticketIDs );
    }

    @Override
    public int hashCode()
    {
        return getTicketIDs().hashCode();
    }

    @Override
    public boolean equals( Object obj )
    {
        return obj instanceof TicketIDs && getTicketIDs().equals( ( (TicketIDs)obj ).getTicketIDs() );
    }

    @Override
    public String toString()
    {
        return getTicketIDs().toString();
    }
}
