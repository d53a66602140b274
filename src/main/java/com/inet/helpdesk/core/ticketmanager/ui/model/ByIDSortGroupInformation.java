package com.inet.helpdesk.core.ticketmanager.ui.model;

import com.inet.helpdesk.core.ticketmanager.model.TicketVO;

import java.util.function.Function;

import javax.annotation.Nonnull;

/**
 * Groups the tickets by the value of a field or attribute, for example by their category id; the
 * group key is the value in string form, "" for no value.
 */
public class ByIDSortGroupInformation extends SortGroupInformation
{
    private final String                     columnKey;

    private final Function<String, SortGroup> groupFactory;

    /**
     * @param columnKey the key of the field or attribute
     * @param groupFactory makes the group of a key
     */
    public ByIDSortGroupInformation( String columnKey, Function<String, SortGroup> groupFactory )
    {
        this.columnKey = columnKey;
        this.groupFactory = groupFactory;
    }

    @Override
    public boolean supportsSortGroups()
    {
        return true;
    }

    @Override
    public String getSortGroupKey( @Nonnull TicketVO ticket )
    {
        Object value = ticket.getForKey( columnKey );
        return value == null ? "" : value.toString();
    }

    @Override
    public SortGroup getSortGroupForKey( String sortGroupKey )
    {
        return groupFactory.apply( sortGroupKey );
    }
}
