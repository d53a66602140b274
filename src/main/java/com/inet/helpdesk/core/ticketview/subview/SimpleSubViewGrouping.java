package com.inet.helpdesk.core.ticketview.subview;

import com.inet.helpdesk.core.ticketmanager.model.Tickets;
import com.inet.helpdesk.core.ticketview.SubViewGroupingDefinition;
import com.inet.id.GUID;
import com.inet.search.command.SearchCommand;
import com.inet.search.command.SearchCondition;
import com.inet.search.command.SearchCondition.SearchTermOperator;
import com.inet.search.command.SearchExpression;

import java.net.URL;
import java.util.function.Supplier;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A grouping whose sub views are the values of one tag of the ticket index: the command of a view
 * is marked with the condition "the tag has a value", and the command of a sub view has the
 * condition of its value in place of the marker.
 */
public abstract class SimpleSubViewGrouping implements SubViewGroupingDefinition
{
    private final String key;

    private final String tag;

    /**
     * Creates a grouping by the ticket tag with the same key.
     *
     * @param key the key of the grouping and of the tag
     */
    public SimpleSubViewGrouping( @Nonnull String key )
    {
        this( key, key );
    }

    /**
     * Creates a grouping by a ticket tag.
     *
     * @param key the key of the grouping
     * @param tag the key of the tag of the ticket index
     */
    protected SimpleSubViewGrouping( @Nonnull String key, @Nonnull String tag )
    {
        this.key = key;
        this.tag = tag;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @Nonnull
    public String getKey()
    {
        return key;
    }

    /**
     * @return the key of the tag of the ticket index the sub views are the values of
     */
    @Nonnull
    protected String getTag()
    {
        return tag;
    }

    /**
     * {@inheritDoc} This default gives the text "viewgroup.&lt;key&gt;" of the ticket texts.
     */
    @Override
    public String getDisplayName()
    {
        return Tickets.MSG.getMsg( "viewgroup." + getKey() );
    }

    /**
     * {@inheritDoc} The marker is the condition "the tag has a value".
     */
    @Override
    public void appendMarker( @Nonnull SearchCommand command )
    {
        command.getSearchExpression().add( createMarker() );
    }

    /**
     * {@inheritDoc} The condition of the sub view takes the place of the marker.
     */
    @Override
    public void patchSearchCommand( @Nonnull Object id, @Nonnull SearchCommand command, @Nonnull GUID accountID )
    {
        Supplier<SearchExpression> condition = getConditionSupplier( String.valueOf( id ) );
        if( condition == null )
        {
            throw new IllegalArgumentException( "No sub view " + id + " in the grouping " + getKey() );
        }
        replaceMarker( command, condition.get() );
    }

    /**
     * {@inheritDoc} The condition of the sub view takes the place of the marker.
     */
    @Override
    public boolean restrictToSubView( @Nonnull SearchCommand command, @Nonnull String subID )
    {
        Supplier<SearchExpression> condition = getConditionSupplier( subID );
        if( condition == null )
        {
            return false;
        }
        replaceMarker( command, condition.get() );
        return true;
    }

    private SearchCondition createMarker()
    {
        return new SearchCondition( tag, SearchTermOperator.StartsWith, "" );
    }

    private void replaceMarker( SearchCommand command, SearchExpression condition )
    {
        SearchCondition marker = createMarker();
        command.getSearchExpression().removeIf( marker::equals );
        command.getSearchExpression().add( condition );
    }

    /**
     * Gives the condition of the tickets of a sub view. This default takes the tickets whose value of the tag equals
     * the id.
     *
     * @param subID the string form of the id of the sub view
     * @return the condition, created when asked; null if there is no such sub view
     */
    @Nullable
    protected Supplier<SearchExpression> getConditionSupplier( @Nonnull String subID )
    {
        return () -> new SearchCondition( tag, SearchTermOperator.Equals, subID );
    }

    /**
     * {@inheritDoc} This default has no icons.
     */
    @Override
    @Nullable
    public URL getIconURL( @Nullable String iconKey, int size )
    {
        return null;
    }

    /**
     * {@inheritDoc} This default gives 0: the sub views follow the tickets only.
     */
    @Override
    public int getMetaDataVersion()
    {
        return 0;
    }
}
