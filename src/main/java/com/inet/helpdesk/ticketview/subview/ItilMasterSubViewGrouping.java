package com.inet.helpdesk.ticketview.subview;

import com.inet.helpdesk.core.data.ItilLinkManager;
import com.inet.helpdesk.core.ticketmanager.TicketManager;
import com.inet.helpdesk.core.ticketmanager.fields.itil.ItilManager;
import com.inet.helpdesk.core.ticketmanager.model.TicketVO;
import com.inet.helpdesk.core.ticketmanager.model.Tickets;
import com.inet.helpdesk.core.ticketview.TicketViewFactory;
import com.inet.helpdesk.core.ticketview.subview.SimpleSubViewGrouping;
import com.inet.helpdesk.core.ticketview.subview.SubView;
import com.inet.helpdesk.ticketmanager.search.TicketIdMatcher;
import com.inet.id.GUID;
import com.inet.plugin.ServerPluginManager;
import com.inet.search.command.SearchCommand;
import com.inet.search.command.SearchCondition;
import com.inet.search.command.SearchCondition.SearchTermOperator;
import com.inet.search.command.SearchExpression;
import com.inet.search.index.IndexSearchEngine;

import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.function.Supplier;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Grouping by the ITIL master tickets: one sub view for each master that is linked to slaves, listing the master and
 * its slaves, if the view shows one of them. The icon of a sub view is the icon of the ITIL type of the master.
 */
public class ItilMasterSubViewGrouping extends SimpleSubViewGrouping
{
    /**
     * Instance of this class
     */
    public static final ItilMasterSubViewGrouping INSTANCE = new ItilMasterSubViewGrouping();

    /**
     * A custom revision of the meta data to inform the client about changes.
     */
    private volatile int                          metaDataVersion;

    private ItilMasterSubViewGrouping()
    {
        super( "itilmaster", TicketIdMatcher.KEY );
    }

    /**
     * {@inheritDoc} The sub views are in the order of the master ids; a sub view has no sub views of its own.
     */
    @Override
    @Nullable
    public List<TicketViewFactory> getSubViews( @Nonnull TicketViewFactory parent, @Nonnull GUID accountID, @Nonnull Locale locale )
    {
        if( parent instanceof SubView )
        {
            return null;
        }
        IndexSearchEngine<Integer> engine = TicketManager.getReader().getSearchEngine();
        SearchCommand command = parent.createSearchCommand( accountID, locale, engine );
        if( command == null )
        {
            return null;
        }
        Set<Integer> tickets = engine.simpleSearch( command );
        ItilLinkManager links = ServerPluginManager.getInstance().getSingleInstance( ItilLinkManager.class );
        List<Integer> masters = new ArrayList<>( links.getItilMastersLinkedToSlaves() );
        Collections.sort( masters );
        List<TicketViewFactory> views = new ArrayList<>();
        for( Integer master : masters )
        {
            Set<Integer> members = new HashSet<>( links.getItilSlavesLinkedTo( master.intValue() ) );
            members.add( master );
            members.retainAll( tickets );
            TicketVO ticket = members.isEmpty() ? null : TicketManager.getReaderForSystem().getTicket( master.intValue() );
            if( ticket != null )
            {
                String name = "#" + Tickets.encodeTicketId( master.intValue() ) + " " + ticket.getSubject();
                views.add( new SubView<>( parent, this, master, name, null, String.valueOf( ticket.getItilID() ) ) );
            }
        }
        return views.isEmpty() ? null : views;
    }

    /**
     * {@inheritDoc} The master and its slaves.
     */
    @Override
    @Nullable
    protected Supplier<SearchExpression> getConditionSupplier( @Nonnull String subID )
    {
        int master;
        try
        {
            master = Integer.parseInt( subID );
        }
        catch( NumberFormatException e )
        {
            return null;
        }
        return () -> {
            Set<Integer> ids = new HashSet<>( ServerPluginManager.getInstance().getSingleInstance( ItilLinkManager.class ).getItilSlavesLinkedTo( master ) );
            ids.add( Integer.valueOf( master ) );
            return new SearchCondition( TicketIdMatcher.KEY, SearchTermOperator.IN, ids );
        };
    }

    /**
     * {@inheritDoc} The key is the id of the ITIL type of the master.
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

    /**
     * {@inheritDoc}
     */
    @Override
    public int getMetaDataVersion()
    {
        return metaDataVersion;
    }

    /**
     * Increment the meta data version to inform the client about changes.
     */
    public synchronized void incMetaDataVersion()
    {
        metaDataVersion++;
    }
}
