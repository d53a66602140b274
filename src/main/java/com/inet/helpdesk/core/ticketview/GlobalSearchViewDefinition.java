/*
 * Builds the ticket search used by the global search view for one account, deciding from that
 * account's permissions, resources and supervisor rights which tickets it may find.
 * createSearchCommand asks the static expression builder for a restriction, then widens any
 * non-null restriction with the tickets shared with the account. A null restriction means no
 * filter at all, so shared tickets need no extra branch there. The static builder is public, so
 * callers can get the restriction without the sharing part.
 */
package com.inet.helpdesk.core.ticketview;

import com.inet.annotations.InternalApi;
import com.inet.helpdesk.HelpDeskServer;
import com.inet.helpdesk.core.permissions.HdPermissions;
import com.inet.helpdesk.ticketview.standardviews.OwnTicketViewDefinition;
import com.inet.helpdesk.ticketview.standardviews.SharedWithMeTicketViewDefinition;
import com.inet.helpdesk.ticketview.standardviews.SupervisorTicketViewDefinition;
import com.inet.helpdesk.ticketview.subview.ResourceSubViewGrouping;
import com.inet.id.GUID;
import com.inet.permissions.SystemPermissionChecker;
import com.inet.search.command.AndSearchExpression;
import com.inet.search.command.OrSearchExpression;
import com.inet.search.command.SearchCommand;
import com.inet.search.command.SearchCondition;
import com.inet.search.command.SearchExpression;
import com.inet.search.command.SubtractSearchExpression;
import com.inet.search.index.IndexSearchEngine;
import com.inet.usersandgroups.api.user.UserAccountScope;

import java.net.URL;
import java.util.HashSet;
import java.util.Locale;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * View for the global search of tickets.
 *
 */
@InternalApi
public class GlobalSearchViewDefinition  implements TicketViewFactory
{
    /**
     * Key of this view
     */
    public static final String KEY = "globalticketsearch";

    /**
     * Static instance of this view.
     */
    public static final GlobalSearchViewDefinition INSTANCE = new GlobalSearchViewDefinition();

    @Override
    public String getID()
    {
        return KEY;
    }

    @Override
    public String getCategoryKey()
    {
        return "globalsearch";
    }

    @Override
    public URL getIconURL(String iconKey, int size )
    {
        return HelpDeskServer.class.getResource( "images/ticketview/ticketsearch.png" );
    }

    /**
     * The supplied engine is not used; only the account and locale shape the command.
     */
    @Override
    @Nonnull
    public SearchCommand createSearchCommand( @Nonnull GUID accountID, @Nonnull Locale locale, IndexSearchEngine<Integer> engine )
    {
        SearchExpression searchExpression = getGlobalSearchExpressionWithoutAdditionaSharings( accountID, locale );
        // A null expression means the account may see every ticket.
        if( searchExpression == null )
        {
            // An empty expression array stands for an unrestricted search, so adding shared
            // tickets would change nothing.
            return new SearchCommand( locale, new SearchExpression[]{});
        }
        // The OR lets a ticket match by permission or by being shared with the account.
        OrSearchExpression topOr = new OrSearchExpression();
        topOr.add( searchExpression );
        topOr.add( SharedWithMeTicketViewDefinition.getSharedTickets( accountID ) );
        return new SearchCommand( locale, new SearchExpression[]{ topOr } );
    }

    /**
     * Get the expression used in the global search for tickets.
     * 
     * @param accountID the current user
     * @param locale the locale the search to use
     * @return null if no restriction is needed and all tickets are part of the search
     */
    @Nullable
    public static SearchExpression getGlobalSearchExpressionWithoutAdditionaSharings( @Nonnull GUID accountID, @Nonnull Locale locale )
    {
        // Permission checks below run inside this scope for the given account; try-with-resources
        // closes it on every return path, including the early null return.
        try( UserAccountScope scope = UserAccountScope.create( accountID ) )
        {
            boolean isDispatcher = SystemPermissionChecker.checkAccess( HdPermissions.DISPATCHER );
            // Resource read rights decide everything: dispatchers get no filter, others get all
            // tickets with any dispatching step value, since StartsWith with an empty prefix
            // matches any non-null value.
            if( SystemPermissionChecker.checkAccess( HdPermissions.TICKET_RESOURCES_READ ) )
            {
                if( isDispatcher )
                {
                    // no restriction needed
                    return null;
                }
                // all tickets with a dispatching step set
                return new SearchCondition( "dispatchingreastepid", SearchCondition.SearchTermOperator.StartsWith, "" );
            }
            // Reached only without resource read rights; both lookups are made before branching
            // because the supervisor expression is used on both paths.
            HashSet<GUID> resources = ResourceSubViewGrouping.getResourceIDs( accountID );
            SearchExpression supervisor = SupervisorTicketViewDefinition.createSearchExpression( accountID, locale );
            SearchExpression searchExpression;
            // Dispatchers or members of at least one resource take the wider branch; everyone else
            // falls back to own and supervised tickets.
            if( isDispatcher || resources.size() > 0 )
            {
                OrSearchExpression or = new OrSearchExpression();
                or.add( new SearchCondition( "ownerid", SearchCondition.SearchTermOperator.Equals, accountID.toString() ) );
                if( isDispatcher )
                {
                    // Dispatchers additionally see tickets with status 0 to 99 and tickets with no
                    // resource.
                    or.add( new SearchCondition( "statusid", SearchCondition.SearchTermOperator.BETWEEN, new Object[] { 0, 99 } ) );
                    or.add( new SearchCondition( "resourceid", SearchCondition.SearchTermOperator.Equals, null ) );
                }
                if( resources.size() > 0 )
                {
                    or.add( new SearchCondition( "resourceid", SearchCondition.SearchTermOperator.IN, resources ) );
                }
                if( supervisor != null )
                {
                    or.add( supervisor );
                }
                // A non-dispatcher's OR is narrowed so that tickets whose dispatching step equals
                // null are subtracted.
                if( isDispatcher )
                {
                    searchExpression = or;
                }
                else
                {
                    AndSearchExpression and = new AndSearchExpression();
                    and.add( or );
                    and.add( new SubtractSearchExpression( new SearchCondition( "dispatchingreastepid", SearchCondition.SearchTermOperator.Equals, null ) ) );
                    searchExpression = and;
                }
            }
            else
            {
                // own tickets and supervised tickets
                AndSearchExpression and = new AndSearchExpression();
                // Own tickets are limited by NO_WORKFLOW and by the end-user ticket number
                // threshold.
                and.add( new SearchCondition( "ownerid", SearchCondition.SearchTermOperator.Equals, accountID.toString() ) );
                and.add( OwnTicketViewDefinition.NO_WORKFLOW );
                // For example, with the configured minimum 500 and a non-supporter account, only
                // ticketid 500 and above remain; a minimum of 1 or none adds nothing.
                CustomTicketViewDefinition.addCondition_forEndUserFromTicketNumber( accountID, and );
                // Supervised tickets are ORed with the own-ticket AND, so they bypass its workflow
                // and ticket number limits.
                if( supervisor != null )
                {
                    OrSearchExpression or = new OrSearchExpression();
                    or.add( and );
                    or.add( supervisor );
                    searchExpression = or;
                }
                else
                {
                    searchExpression = and;
                }
            }
            return searchExpression;
        }
    }

}
