package com.inet.helpdesk.core.ticketmanager.model.tickets.additionalaccess;

import com.inet.annotations.JsonData;
import com.inet.usersandgroups.api.Hash;

import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

/**
 * The users and groups that were given read or write access to a ticket in addition to those who
 * have it anyway.
 */
@JsonData
public class TicketAdditionalAccessValue
{
    private Set<Hash> readAccess;

    private Set<Hash> writeAccess;

    /**
     * No additional access.
     */
    public TicketAdditionalAccessValue()
    {
        this( new HashSet<>(), new HashSet<>() );
    }

    /**
     * @param readAccess the users and groups that may read the ticket; copied
     * @param writeAccess the users and groups that may change the ticket; copied
     */
    public TicketAdditionalAccessValue( Set<Hash> readAccess, Set<Hash> writeAccess )
    {
        this.readAccess = new HashSet<>( readAccess );
        this.writeAccess = new HashSet<>( writeAccess );
    }

    /**
     * @return the users and groups that may read the ticket
     */
    public Set<Hash> getReadAccess()
    {
        return readAccess;
    }

    /**
     * @return the users and groups that may change the ticket
     */
    public Set<Hash> getWriteAccess()
    {
        return writeAccess;
    }

    @Override
    public int hashCode()
    {
        return Objects.hash( readAccess, writeAccess );
    }

    @Override
    public boolean equals( Object obj )
    {
        return obj instanceof TicketAdditionalAccessValue && Objects.equals( ( (TicketAdditionalAccessValue)obj ).readAccess, readAccess )
            && Objects.equals( ( (TicketAdditionalAccessValue)obj ).writeAccess, writeAccess );
    }
}
