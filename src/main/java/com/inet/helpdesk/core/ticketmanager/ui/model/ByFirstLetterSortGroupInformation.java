package com.inet.helpdesk.core.ticketmanager.ui.model;

import com.inet.helpdesk.core.ticketmanager.model.TicketVO;
import com.inet.helpdesk.core.ticketmanager.model.Tickets;
import com.inet.http.servlet.ClientLocale;
import com.inet.lib.util.StringFunctions;

import javax.annotation.Nonnull;

/**
 * Groups the tickets by the first letter of the display value of a column, in upper case.
 */
public class ByFirstLetterSortGroupInformation extends SortGroupInformation
{
    private final TicketFieldDefinition definition;

    /**
     * @param definition the column
     */
    public ByFirstLetterSortGroupInformation( TicketFieldDefinition definition )
    {
        this.definition = definition;
    }

    @Override
    public boolean supportsSortGroups()
    {
        return true;
    }

    /**
     * @return the first character of the trimmed display value in upper case, "" for none
     */
    @Override
    public String getSortGroupKey( @Nonnull TicketVO ticket )
    {
        String value = definition.getDisplayValue( ticket );
        if( value == null || value.trim().isEmpty() )
        {
            return "";
        }
        return value.trim().substring( 0, 1 ).toUpperCase( ClientLocale.getThreadLocale() );
    }

    @Override
    public SortGroup getSortGroupForKey( String sortGroupKey )
    {
        if( StringFunctions.isEmpty( sortGroupKey ) )
        {
            return new SortGroup( Tickets.MSG.getMsg( "value.unset" ) );
        }
        return new SortGroup( sortGroupKey );
    }
}
