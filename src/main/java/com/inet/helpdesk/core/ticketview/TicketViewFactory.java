package com.inet.helpdesk.core.ticketview;

import com.inet.helpdesk.core.ticketmanager.model.Tickets;
import com.inet.http.servlet.ClientLocale;
import com.inet.id.GUID;
import com.inet.search.command.SearchCommand;
import com.inet.search.index.IndexSearchEngine;

import java.util.Locale;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A ticket view that builds the search command for its tickets. The plug-ins register their views
 * as extensions of this type; sub views are factories as well.
 */
public interface TicketViewFactory extends TicketViewDefinition
{
    /**
     * Creates the search over the ticket index that lists the tickets of this view for a user.
     *
     * @param accountID the user the view is shown to
     * @param locale the locale of the user
     * @param searchEngine the ticket index
     * @return the command, null if the view has nothing to show for this user
     */
    @Nullable
    SearchCommand createSearchCommand( @Nonnull GUID accountID, @Nonnull Locale locale, IndexSearchEngine<Integer> searchEngine );

    /**
     * {@inheritDoc} This default gives the text "view.&lt;id&gt;" of the ticket texts.
     */
    @Override
    default String getDisplayName()
    {
        return Tickets.MSG.getMsg( "view." + getID() );
    }

    /**
     * {@inheritDoc} This default gives the text "view.description.&lt;id&gt;" of the ticket texts, null if there
     * is none.
     */
    @Override
    @Nullable
    default String getDescription()
    {
        String key = "view.description." + getID();
        return Tickets.MSG.hasMsg( key, ClientLocale.getThreadLocale() ) ? Tickets.MSG.getMsg( key ) : null;
    }

    /**
     * @return the key that names the icon of the view, handed to {@link #getIconURL(String, int)}; null if the view
     *         has one icon only
     */
    @Nullable
    default String getIconKey()
    {
        return null;
    }

    /**
     * @return the grouping of the sub views of this view, null if the view has no sub views
     */
    @Nullable
    default SubViewGroupingDefinition getSubViewGrouping()
    {
        return null;
    }

    /**
     * {@inheritDoc} This default gives the key of {@link #getSubViewGrouping()}.
     */
    @Override
    @Nullable
    default String getSubViewGroupingKey()
    {
        SubViewGroupingDefinition grouping = getSubViewGrouping();
        return grouping == null ? null : grouping.getKey();
    }
}
