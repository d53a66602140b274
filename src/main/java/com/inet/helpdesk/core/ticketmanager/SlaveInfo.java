package com.inet.helpdesk.core.ticketmanager;

import javax.annotation.Nonnull;

/**
 * A ticket that is a slave in a bundle: its id and the id of its bundle (the id of the master). The entries of the
 * search index "ticketids", found by the ticket id (tag "aufid").
 */
public class SlaveInfo
{
    private final int ticketID;

    private final int bundleID;

    /**
     * @param ticketID the id of the slave ticket
     * @param bundleID the id of its bundle, the id of the master ticket
     */
    public SlaveInfo( int ticketID, int bundleID )
    {
        this.ticketID = ticketID;
        this.bundleID = bundleID;
    }

    /**
     * @return the id of the slave ticket
     */
    public int getTicketID()
    {
        return ticketID;
    }

    /**
     * @return the id of its bundle, the id of the master ticket
     */
    public int getBundleID()
    {
        return bundleID;
    }

    @Override
    public boolean equals( Object obj )
    {
        return obj instanceof SlaveInfo && ( (SlaveInfo)obj ).ticketID == ticketID && ( (SlaveInfo)obj ).bundleID == bundleID;
    }

    @Override
    public int hashCode()
    {
        return 31 * ticketID + bundleID;
    }

    @Override
    @Nonnull
    public String toString()
    {
        return ticketID + "@" + bundleID;
    }
}
