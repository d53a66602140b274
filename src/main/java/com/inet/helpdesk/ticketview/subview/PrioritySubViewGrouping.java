package com.inet.helpdesk.ticketview.subview;

import com.inet.helpdesk.core.ticketmanager.fields.priority.PriorityManager;
import com.inet.helpdesk.core.ticketmanager.model.Tickets;
import com.inet.helpdesk.core.ticketview.subview.TicketFieldSubViewGrouping;

import java.net.URL;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Grouping by the priority of the tickets, with the icons of the priorities.
 */
public class PrioritySubViewGrouping extends TicketFieldSubViewGrouping
{
    /**
     * Instance of this class
     */
    public static final PrioritySubViewGrouping INSTANCE = new PrioritySubViewGrouping();

    private PrioritySubViewGrouping()
    {
        super( "priority", Tickets.FIELD_PRIORITY_ID );
    }

    /**
     * {@inheritDoc} The key is the id of the priority.
     */
    @Override
    protected String getIconKey( @Nonnull Object value )
    {
        return String.valueOf( value );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @Nullable
    public URL getIconURL( @Nullable String iconKey, int size )
    {
        try
        {
            return iconKey == null ? null : PriorityManager.getInstance().getIcon( Integer.parseInt( iconKey ), size );
        }
        catch( NumberFormatException e )
        {
            return null;
        }
    }
}
