/*
 * Runs a text search over tickets for the logged-in user and writes one page of matching ticket
 * IDs, suggested values and a more-results flag as JSON. The expressions of the global search
 * view's command for the current user are placed in front of the text query's expressions in a
 * single command. The request's locale is set on the thread while suggestions and the response are
 * produced, and the previous locale is restored afterwards. handle returns the full result set,
 * not the page.
 */
package com.inet.helpdesk.webapi.ticket;

import com.inet.helpdesk.core.ticketmanager.TicketManager;
import com.inet.helpdesk.core.ticketview.GlobalSearchViewDefinition;
import com.inet.helpdesk.webapi.data.HelpDeskTicketSearchRequestData;
import com.inet.helpdesk.webapi.data.HelpDeskTicketSearchResponseData;
import com.inet.http.ClientMessageException;
import com.inet.http.servlet.ClientLocale;
import com.inet.id.GUID;
import com.inet.plugin.webapi.api.ResponseWriter;
import com.inet.plugin.webapi.api.handler.RequestHandler;
import com.inet.search.SuggestedValue;
import com.inet.search.command.SearchCommand;
import com.inet.search.command.TextSearchCommandBuilder;
import com.inet.search.index.IndexSearchEngine;
import com.inet.usersandgroups.api.user.UserManager;

import java.io.IOException;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Nullable;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Handler for search requests.
 *
 */
public class HelpDeskTicketSearchHandler extends RequestHandler<HelpDeskTicketSearchRequestData, Set<Integer>> {
    public static final String REQUEST_HANDLER_NAME = "search";

    public HelpDeskTicketSearchHandler() {
        super( REQUEST_HANDLER_NAME );
    }

    public String getHelpPageKey() {
        return "webapi.ticket.search";
    }

    @Override
    public Set<Integer> handle( HttpServletRequest req, HttpServletResponse resp, @Nullable HelpDeskTicketSearchRequestData inputObject, boolean previewModeEnabled ) throws IOException {
        if ( inputObject == null ) {
            throw new ClientMessageException( "No request data was sent to specifiy the search query." );
        }

        // parse the json data into the components
        String query = "";
        // These defaults are replaced by the request values just below; only the thread locale
        // survives, kept in defaultLocale, so the finally block can restore it.
        int start = 0;
        int limit = 100;
        Locale locale = ClientLocale.getThreadLocale();
        Locale defaultLocale = locale;

        query = inputObject.getQuery();
        limit = inputObject.getLimit();
        start = inputObject.getStart();
        locale = inputObject.getLocale();

        IndexSearchEngine<Integer> indexSearchEngine = TicketManager.getReader().getSearchEngine();

        // search with the given query string
        GUID userAccountID = UserManager.getInstance().getCurrentUserAccountID();
        // The global search command is built per user, so a search without a logged-in account is
        // refused.
        if ( userAccountID == null ) {
            throw new ClientMessageException( "A user is not logged in to run the search query." );
        }
        SearchCommand globalCommand = GlobalSearchViewDefinition.INSTANCE.createSearchCommand( userAccountID, locale, indexSearchEngine );
        SearchCommand searchCommand = new TextSearchCommandBuilder( indexSearchEngine, query ).build( locale );
        // Inserting at index 0 puts the global view's expressions ahead of the text query's in the
        // combined command.
        searchCommand.getSearchExpression().addAll( 0, globalCommand.getSearchExpression() );
        Set<Integer> search = indexSearchEngine.simpleSearch( searchCommand );

        try {
            // The request locale is switched on for getSuggestedValues and the response; finally
            // restores the previous locale even when writing fails.
            ClientLocale.setThreadLocale( locale );
            List<SuggestedValue> secondaryResults = indexSearchEngine.getSuggestedValues( query, null );
            // True when hits remain beyond this page: 250 hits with start 100 and limit 100 gives
            // 250 > 200, so true.
            boolean hasActionResults = search.size() > (start + limit);

            // Paging follows the iteration order of the result set, and the page is collected into
            // a set again.
            Set<Integer> responseList =
                search.stream()
                    .skip( start )
                    .limit( limit )
                    .collect( Collectors.toSet() );

            ResponseWriter.json( resp, HelpDeskTicketSearchResponseData.from( responseList, secondaryResults, hasActionResults ) );
        } finally {
            ClientLocale.setThreadLocale( defaultLocale );
        }

        // Returns the whole unpaged result set rather than the page that was written.
        return search;
    }

    /**
     * Returns false because handle writes the JSON response itself.
     */
    public boolean shouldSendJsonResponse() {
        return false;
    }
}
