package com.inet.helpdesk.core.ticketview.subview;

import com.inet.helpdesk.core.ticketmanager.TicketManager;
import com.inet.helpdesk.core.ticketmanager.model.tickets.TicketField;
import com.inet.helpdesk.core.ticketview.TicketViewFactory;
import com.inet.id.GUID;
import com.inet.search.SearchTag;
import com.inet.search.command.SearchCommand;
import com.inet.search.index.IndexSearchEngine;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A grouping by the values of a ticket field: one sub view for each value that the tickets of the
 * view have.
 */
public class TicketFieldSubViewGrouping extends SimpleSubViewGrouping
{
    private final TicketField<?> field;

    /**
     * Creates a grouping by a ticket field; its key is the key of the field.
     *
     * @param field the field
     */
    public TicketFieldSubViewGrouping( @Nonnull TicketField<?> field )
    {
        this( field.getKey(), field );
    }

    /**
     * Creates a grouping by a ticket field with an own key.
     *
     * @param key the key of the grouping
     * @param field the field
     */
    protected TicketFieldSubViewGrouping( @Nonnull String key, @Nonnull TicketField<?> field )
    {
        super( key, field.getKey() );
        this.field = field;
    }

    /**
     * {@inheritDoc} The name is the label of the field.
     */
    @Override
    public String getDisplayName()
    {
        return field.getLabel();
    }

    /**
     * {@inheritDoc} The sub views are sorted by name; a sub view has no sub views of its own.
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
        SearchTag tag = engine.getTag( getTag() );
        if( command == null || tag == null )
        {
            return null;
        }
        Set<Integer> tickets = engine.simpleSearch( command );
        Map<?, ?> names = tag.getMapData();
        List<TicketViewFactory> views = new ArrayList<>();
        Iterator<Object> values = engine.createValuesIterator( tag, null, tickets::contains );
        while( values.hasNext() )
        {
            Object value = values.next();
            Object name = names == null ? null : names.containsKey( value ) ? names.get( value ) : names.get( String.valueOf( value ) );
            views.add( new SubView<>( parent, this, value, name != null ? name.toString() : String.valueOf( value ), null, getIconKey( value ) ) );
        }
        views.sort( ( a, b ) -> String.CASE_INSENSITIVE_ORDER.compare( a.getDisplayName(), b.getDisplayName() ) );
        return views.isEmpty() ? null : views;
    }

    /**
     * Gives the icon key of the sub view of a value. This default gives none.
     *
     * @param value the value of the field
     * @return the key for {@link #getIconURL(String, int)}, null if the sub view has no icon
     */
    @Nullable
    protected String getIconKey( @Nonnull Object value )
    {
        return null;
    }
}
