/*
 * Defines the shared-with-me view, which lists tickets shared with the account directly or with
 * one of its groups, minus tickets the account's global search already covers. createSearchCommand
 * gets the global expression without the additional sharings and subtracts it from the
 * shared-ticket expression that getSharedTickets builds. When no global expression exists, a fixed
 * additionalAccessUsers condition is used instead. A sub view grouping given at construction
 * appends its marker to whichever command results.
 */
package com.inet.helpdesk.ticketview.standardviews;

import com.inet.helpdesk.HelpDeskServer;
import com.inet.helpdesk.core.ticketview.CustomTicketViewDefinition;
import com.inet.helpdesk.core.ticketview.GlobalSearchViewDefinition;
import com.inet.helpdesk.core.ticketview.SubViewGroupingDefinition;
import com.inet.helpdesk.core.ticketview.TicketViewFactory;
import com.inet.id.GUID;
import com.inet.search.command.AndSearchExpression;
import com.inet.search.command.OrSearchExpression;
import com.inet.search.command.SearchCommand;
import com.inet.search.command.SearchCondition;
import com.inet.search.command.SearchCondition.SearchTermOperator;
import com.inet.search.command.SearchExpression;
import com.inet.search.command.SubtractSearchExpression;
import com.inet.search.index.IndexSearchEngine;
import com.inet.usersandgroups.api.groups.UserGroupInfo;
import com.inet.usersandgroups.api.groups.UserGroupManager;

import java.net.URL;
import java.util.Locale;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A {@link TicketViewFactory} for the shared with me view.
 */
public class SharedWithMeTicketViewDefinition implements TicketViewFactory
{
    /**
     * The key of this ticket view
     */
    public static final String KEY = "sharedWithMe";

    /**
     * Null when the public no-argument constructor is used; then no marker is appended.
     */
    private final SubViewGroupingDefinition subViewGrouping;

    /**
     * Create new instance
     */
    public SharedWithMeTicketViewDefinition()
    {
        this(null);
    }

    /**
     * Create a new instance
     * 
     * @param subViewGrouping the optional grouping for sub views
     */
    SharedWithMeTicketViewDefinition( @Nullable SubViewGroupingDefinition subViewGrouping )
    {
        this.subViewGrouping = subViewGrouping;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public SubViewGroupingDefinition getSubViewGrouping()
    {
        return subViewGrouping;
    }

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
        return "globalviews";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public URL getIconURL( String iconKey, int sizeRequested )
    {
        return HelpDeskServer.class.getResource( "images/ticketview/sharedwithme.png" );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public SearchCommand createSearchCommand( @Nonnull GUID accountID, Locale locale, IndexSearchEngine<Integer> searchEngine )
    {
        SearchExpression globalSearchExpressionWithoutAdditionaSharings =
                                                                        GlobalSearchViewDefinition.getGlobalSearchExpressionWithoutAdditionaSharings( accountID,
                                                                                                                                                      locale );
        SearchCommand command;
        if( globalSearchExpressionWithoutAdditionaSharings == null )
        {
            // an empty base condition matches every tickets so the users needs to see nothing here
            command = new SearchCommand( "additionalAccessUsers",
                                         SearchTermOperator.Equals,
                                         "0" );
        }
        else
        {
            // return for the default global search the additional sharings and remove all from the global search
            AndSearchExpression sharedTickets = new AndSearchExpression();
            // The shared-ticket expression is the first element and the subtraction comes second.
            // For example, a ticket shared with one of the account's groups that the global search
            // would also find matches the first element but is removed by the second.
            sharedTickets.add( 0, getSharedTickets( accountID ) );
            sharedTickets.add( new SubtractSearchExpression( globalSearchExpressionWithoutAdditionaSharings ) );
            command = new SearchCommand( sharedTickets );
        }
        // Applies in both branches, including the fixed command for the case without a global
        // expression.
        if( subViewGrouping != null )
        {
            subViewGrouping.appendMarker( command );
        }
        return command;
    }

    /**
     * Builds an AND whose first element is an OR of two conditions: additionalAccessGroups IN the
     * IDs of the account's groups, or additionalAccessUsers equal to the account ID. The end-user
     * condition is then added to the same AND. The OR is added while still empty and filled
     * afterwards; this works because the AND holds a reference to that same object.
     */
    @Nonnull
    public static AndSearchExpression getSharedTickets( GUID accountID )
    {
        AndSearchExpression sharedTickets = new AndSearchExpression();
        OrSearchExpression openTickets = new OrSearchExpression();
        sharedTickets.add( openTickets );
        // Group IDs are collected into a set, so an ID that occurs more than once appears only
        // once in the IN condition.
        Set<UserGroupInfo> groupsForUser = UserGroupManager.getInstance().getGroupsForUser( accountID );
        openTickets.add( new SearchCondition( "additionalAccessGroups",
                                              SearchTermOperator.IN,
                                              groupsForUser.stream()
                                                           .map( UserGroupInfo::getID )
                                                           .collect( Collectors.toSet() ) ) );
        openTickets.add( new SearchCondition( "additionalAccessUsers",
                                              SearchTermOperator.Equals,
                                              accountID ) );
        CustomTicketViewDefinition.addCondition_forEndUserFromTicketNumber( accountID, sharedTickets );
        return sharedTickets;
    }
}
