package com.inet.helpdesk.core.ticketmanager.ui.model;

import com.inet.annotations.InternalApi;
import com.inet.helpdesk.core.ticketmanager.model.TicketVO;
import com.inet.helpdesk.core.ticketmanager.model.Tickets;

import javax.annotation.Nonnull;

/**
 * How the tickets of a list sorted by a column are put into groups: each ticket gets the key of its
 * group, and each key stands for a group with a heading.
 */
@InternalApi
public abstract class SortGroupInformation
{
    /**
     * For columns whose tickets are not grouped.
     */
    public static final SortGroupInformation noSortGroups = new SortGroupInformation()
    {
        @Override
        public boolean supportsSortGroups()
        {
            return false;
        }

        @Override
        public String getSortGroupKey( TicketVO ticket )
        {
            return "";
        }

        @Override
        public SortGroup getSortGroupForKey( String sortGroupKey )
        {
            return new SortGroup( Tickets.MSG.getMsg( "value.unset" ) );
        }
    };

    /**
     * @return whether the tickets are grouped
     */
    public abstract boolean supportsSortGroups();

    /**
     * @param ticket the ticket
     * @return the key of the ticket's group, "" or null for the group of tickets without a value
     */
    public abstract String getSortGroupKey( @Nonnull TicketVO ticket );

    /**
     * @param sortGroupKey the key of a group
     * @return the group
     */
    public abstract SortGroup getSortGroupForKey( String sortGroupKey );
}
