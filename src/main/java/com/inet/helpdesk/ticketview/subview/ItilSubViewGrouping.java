package com.inet.helpdesk.ticketview.subview;

import com.inet.helpdesk.core.ticketmanager.fields.itil.ItilManager;
import com.inet.helpdesk.core.ticketmanager.model.Tickets;
import com.inet.helpdesk.core.ticketview.subview.TicketFieldSubViewGrouping;

import java.net.URL;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Grouping by the ITIL type of the tickets, with the icons of the types.
 */
public class ItilSubViewGrouping extends TicketFieldSubViewGrouping
{
    /**
     * Instance of this class
     */
    public static final ItilSubViewGrouping INSTANCE = new ItilSubViewGrouping();

    private ItilSubViewGrouping()
    {
        super( "itil", Tickets.FIELD_ITIL_ID );
    }

    /**
     * {@inheritDoc} The key is the id of the ITIL type.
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
            return iconKey == null ? null : ItilManager.getInstance().getIcon( Integer.parseInt( iconKey ), size );
        }
        catch( NumberFormatException e )
        {
            return null;
        }
    }
}
