package com.inet.helpdesk.ticketview.subview;

import com.inet.helpdesk.core.ticketmanager.TicketManager;
import com.inet.helpdesk.core.ticketmanager.model.Tickets;
import com.inet.helpdesk.core.ticketview.TicketViewFactory;
import com.inet.helpdesk.core.ticketview.subview.SimpleSubViewGrouping;
import com.inet.helpdesk.core.ticketview.subview.SubView;
import com.inet.id.GUID;
import com.inet.search.SearchTag;
import com.inet.search.command.JoinSearchCondition;
import com.inet.search.command.SearchCommand;
import com.inet.search.command.SearchCondition.SearchTermOperator;
import com.inet.search.command.SearchExpression;
import com.inet.search.index.IndexSearchEngine;
import com.inet.usersandgroups.api.UserField;
import com.inet.usersandgroups.api.user.UserManager;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Grouping by a field of the owners of the tickets, for example their location: one sub view for each value that the
 * owners of the tickets of the view have. The key is "ownerid." and the key of the field, as the joined search tag of
 * the ticket index is named.
 */
public class UserFieldSubViewGrouping extends SimpleSubViewGrouping
{
    private final UserField<?> field;

    /**
     * Creates a grouping by a field of the ticket owners.
     *
     * @param field the user field; the user index must have a search tag of its key
     */
    public UserFieldSubViewGrouping( @Nonnull UserField<?> field )
    {
        super( Tickets.FIELD_OWNER_GUID.getKey() + '.' + field.getKey(), Tickets.FIELD_OWNER_GUID.getKey() );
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
        IndexSearchEngine<GUID> userEngine = UserManager.getInstance().getSearchEngine();
        SearchTag ownerTag = engine.getTag( getTag() );
        SearchTag userTag = userEngine.getTag( field.getKey() );
        SearchCommand command = parent.createSearchCommand( accountID, locale, engine );
        if( command == null || ownerTag == null || userTag == null )
        {
            return null;
        }
        Set<Integer> tickets = engine.simpleSearch( command );
        Set<String> owners = new HashSet<>();
        engine.createValuesIterator( ownerTag, null, tickets::contains ).forEachRemaining( owner -> owners.add( String.valueOf( owner ) ) );
        Map<?, ?> names = userTag.getMapData();
        List<TicketViewFactory> views = new ArrayList<>();
        Iterator<Object> values = userEngine.createValuesIterator( userTag, null, user -> owners.contains( user.toString() ) );
        while( values.hasNext() )
        {
            Object value = values.next();
            Object name = names == null ? null : names.containsKey( value ) ? names.get( value ) : names.get( String.valueOf( value ) );
            views.add( new SubView<>( parent, this, value, name != null ? name.toString() : String.valueOf( value ), null, null ) );
        }
        views.sort( ( a, b ) -> String.CASE_INSENSITIVE_ORDER.compare( a.getDisplayName(), b.getDisplayName() ) );
        return views.isEmpty() ? null : views;
    }

    /**
     * {@inheritDoc} The tickets whose owner has the value in the field, looked up in the user index when the
     * condition is evaluated.
     */
    @Override
    protected Supplier<SearchExpression> getConditionSupplier( @Nonnull String subID )
    {
        return () -> new JoinSearchCondition( getTag(), UserManager.getInstance().getSearchEngine(),
                                              new SearchCommand( field.getKey(), SearchTermOperator.Equals, subID ) );
    }
}
