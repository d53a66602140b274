/*
 * Defines a ticket view of the tickets the current user changed last: it takes the global search
 * command built for the account and adds a condition on the last editor, so the view shows a
 * subset of what the global search shows that user.
 */
package com.inet.helpdesk.ticketview.standardviews;

import com.inet.helpdesk.HelpDeskServer;
import com.inet.helpdesk.core.ticketview.GlobalSearchViewDefinition;
import com.inet.helpdesk.core.ticketview.TicketViewFactory;
import com.inet.id.GUID;
import com.inet.search.command.SearchCommand;
import com.inet.search.command.SearchCondition;
import com.inet.search.command.SearchCondition.SearchTermOperator;
import com.inet.search.index.IndexSearchEngine;

import java.net.URL;
import java.util.Locale;

import javax.annotation.Nonnull;

/**
 * Ticket view of the tickets the user changed last, among the tickets the global search shows the user.
 */
public class LastEditorTicketViewDefinition implements TicketViewFactory
{
    /**
     * The key of this ticket view
     */
    public static final String KEY = "lasteditor";

    /**
     * {@inheritDoc}
     */
    @Override
    public String getID()
    {
        return KEY;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getCategoryKey()
    {
        // Same category key as the inquiry view.
        return "globalviews";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public URL getIconURL( String iconKey, int sizeRequested )
    {
        // The icon key and the requested size are ignored; every call returns the same image.
        return HelpDeskServer.class.getResource( "images/ticketview/lasteditor.png" );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public SearchCommand createSearchCommand( @Nonnull GUID accountID, Locale locale, IndexSearchEngine<Integer> searchEngine )
    {
        SearchCommand command = GlobalSearchViewDefinition.INSTANCE.createSearchCommand( accountID, locale, searchEngine );
        // The account id is compared in its string form against the lasteditorid tag.
        command.getSearchExpression().add( 0, new SearchCondition( "lasteditorid", SearchTermOperator.Equals, accountID.toString() ) );
        return command;
    }
}
