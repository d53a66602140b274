/*
 * Provides a ticket list column that shows only an icon, and no text, for tickets that belong to a
 * bundle. The icon is chosen in two steps: getValueAsStringForIcon reduces a ticket to "true" or
 * null, and getIconForValue turns that string back into an image, so both methods must agree on
 * the "true" encoding. Sorting and grouping use the same bundled flag, taken as the negation of
 * isUnbundled.
 */
package com.inet.helpdesk.core.ticketmanager.fielddefinitions;

import com.inet.helpdesk.core.ticketmanager.model.TicketVO;
import com.inet.helpdesk.core.ticketmanager.model.Tickets;
import com.inet.helpdesk.core.ticketmanager.ui.model.ByIDSortGroupInformation;
import com.inet.helpdesk.core.ticketmanager.ui.model.SortGroup;
import com.inet.helpdesk.core.ticketmanager.ui.model.SortGroupInformation;
import com.inet.helpdesk.core.ticketmanager.ui.model.TicketFieldDefinition;
import com.inet.http.servlet.ClientLocale;
import com.inet.lib.util.StringFunctions;

import java.net.URL;
import java.util.Comparator;

/**
 * An image column displaying if a ticket is bundled or not
 */
public class TicketFieldDefinitionBundleImage extends TicketFieldDefinition
{

    public TicketFieldDefinitionBundleImage( int prio )
    {
        super( FIELD_GROUPING.TICKET, "bundleImage", false, true, prio );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getDisplayName()
    {
        return Tickets.MSG.getMsg( ClientLocale.getThreadLocale(), "field.bundleimage" );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public URL getColumnIcon( Integer iconSize )
    {
        // Picks the resource by the requested pixel size: up to 16 gives the base image, 17 to 32
        // the @2x image, and anything larger the @3x image; for example, 24 yields the @2x file.
        if( iconSize <= 16 )
        {
            return getClass().getResource( "/com/inet/helpdesk/images/ticketfield/ticket_bunch_16.png" );
        }
        else if( iconSize <= 32 )
        {
            return getClass().getResource( "/com/inet/helpdesk/images/ticketfield/ticket_bunch_16@2x.png" );
        }
        else
        {
            return getClass().getResource( "/com/inet/helpdesk/images/ticketfield/ticket_bunch_16@3x.png" );
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getValueAsStringForIcon( TicketVO ticket )
    {
        // Unbundled tickets yield null, so no icon is drawn; every other ticket yields the string
        // "true", which getIconForValue below expects.
        if( ticket.isUnbundled() )
        {
            return null;
        }
        return String.valueOf( true );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public URL getIconForValue( String valueAsString, int size )
    {
        if( StringFunctions.isEmpty( valueAsString ) )
        {
            return null;
        }
        // parseBoolean ignores case, so "TRUE" also maps to the icon; any other non-empty string
        // gives no icon.
        if( Boolean.parseBoolean( valueAsString ) )
        {
            return getClass().getResource( "/com/inet/helpdesk/images/ticket_bunch_16.gif" );
        }
        else
        {
            return null;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getDisplayValue( TicketVO ticket )
    {
        // if no text then only the image is displayed
        return null;
    }

    @Override
    public SortGroupInformation getSortGroupInformation()
    {
        return new ByIDSortGroupInformation( "bundleImage", ( key ) -> {
            String displayName = Tickets.MSG.getMsg( "field.bundleimage.nobundle" );
            // The key is "true" or "false" from getSortGroupKey below; only "true", in any case,
            // selects the bundled label, so any other key falls into the not-bundled group.
            if( "true".equalsIgnoreCase( key ) )
            {
                displayName = Tickets.MSG.getMsg( "field.bundleimage.bundled" );
            }
            return new SortGroup( displayName, "true".equalsIgnoreCase( key ), key );
        } )
        {

            @Override
            public String getSortGroupKey( TicketVO ticket )
            {
                return String.valueOf( !ticket.isUnbundled() );
            }
        };
    }

    @Override
    public Comparator<TicketVO> getComparator()
    {
        // Boolean ordering puts false before true, so in ascending order unbundled tickets come
        // before bundled ones.
        return ( t1, t2 ) -> Boolean.valueOf( !t1.isUnbundled() ).compareTo( !t2.isUnbundled() );
    }

}
