package com.inet.helpdesk.core.ticketview.subview;

import com.inet.helpdesk.core.ticketview.SubViewGroupingDefinition;
import com.inet.helpdesk.core.ticketview.TicketViewFactory;
import com.inet.id.GUID;
import com.inet.search.command.SearchCommand;
import com.inet.search.index.IndexSearchEngine;

import java.net.URL;
import java.util.Locale;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A sub view that a {@link SubViewGroupingDefinition} gave for a view: the tickets of the view
 * restricted to one value of the grouping.
 *
 * @param <T> the type of the id of the sub view
 */
public class SubView<T> implements TicketViewFactory
{
    private final TicketViewFactory         parent;

    private final SubViewGroupingDefinition grouping;

    private final T                         id;

    private final String                    displayName;

    private final String                    description;

    private final String                    iconKey;

    /**
     * Creates a sub view.
     *
     * @param parent the view it divides
     * @param grouping the grouping that gave it
     * @param id the id of the sub view within the grouping
     * @param displayName the name
     * @param description the description, may be null
     * @param iconKey the key of its icon for {@link SubViewGroupingDefinition#getIconURL(String, int)}, may be null
     */
    public SubView( @Nonnull TicketViewFactory parent, @Nonnull SubViewGroupingDefinition grouping, @Nonnull T id, String displayName,
                    @Nullable String description, @Nullable String iconKey )
    {
        this.parent = parent;
        this.grouping = grouping;
        this.id = id;
        this.displayName = displayName;
        this.description = description;
        this.iconKey = iconKey;
    }

    /**
     * @return the view this sub view divides
     */
    @Nonnull
    public TicketViewFactory getParent()
    {
        return parent;
    }

    /**
     * @return the id the grouping restricts the command of the parent view by, see
     *         {@link SubViewGroupingDefinition#patchSearchCommand(Object, SearchCommand, GUID)}
     */
    @Nonnull
    public Object getFilterID()
    {
        return id;
    }

    /**
     * {@inheritDoc} The id is the id of the parent view and the id of the sub view, joined by a colon.
     */
    @Override
    @Nonnull
    public String getID()
    {
        return parent.getID() + ':' + id;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getDisplayName()
    {
        return displayName;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @Nullable
    public String getDescription()
    {
        return description;
    }

    /**
     * {@inheritDoc} A sub view is listed under its parent, not in a category.
     */
    @Override
    @Nullable
    public String getCategoryKey()
    {
        return null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @Nullable
    public String getIconKey()
    {
        return iconKey;
    }

    /**
     * {@inheritDoc} The icon comes from the grouping.
     */
    @Override
    @Nullable
    public URL getIconURL( @Nullable String iconKey, int size )
    {
        return grouping.getIconURL( iconKey, size );
    }

    /**
     * {@inheritDoc} The command of the parent view, restricted by the grouping to this sub view.
     */
    @Override
    @Nullable
    public SearchCommand createSearchCommand( @Nonnull GUID accountID, @Nonnull Locale locale, IndexSearchEngine<Integer> searchEngine )
    {
        SearchCommand command = parent.createSearchCommand( accountID, locale, searchEngine );
        if( command != null )
        {
            grouping.patchSearchCommand( getFilterID(), command, accountID );
        }
        return command;
    }
}
