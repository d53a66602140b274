/*
 * Defines the supervisor view: tickets owned by members of any group the requesting account
 * supervises, limited to a false workflowslave tag. createSearchExpression looks up the supervised
 * groups, runs a user search by groupid to find their members, and builds the ticket expression
 * from the resulting owner IDs. createSearchCommand wraps that expression and passes on null when
 * the account supervises no group. The display name and the sub view grouping both come from the
 * SupervisorSubViewGrouping singleton.
 */
package com.inet.helpdesk.ticketview.standardviews;

import com.inet.helpdesk.core.ticketmanager.fields.FieldVO;
import com.inet.helpdesk.core.ticketmanager.fields.usergroup.UserGroupVO;
import com.inet.helpdesk.core.ticketmanager.fields.usergroup.UserGroupVOManager;
import com.inet.helpdesk.core.ticketview.CustomTicketViewDefinition;
import com.inet.helpdesk.core.ticketview.SubViewGroupingDefinition;
import com.inet.helpdesk.core.ticketview.TicketViewFactory;
import com.inet.helpdesk.ticketview.subview.SupervisorSubViewGrouping;
import com.inet.id.GUID;
import com.inet.search.command.AndSearchExpression;
import com.inet.search.command.SearchCommand;
import com.inet.search.command.SearchCondition;
import com.inet.search.command.SearchCondition.SearchTermOperator;
import com.inet.search.index.IndexSearchEngine;
import com.inet.usersandgroups.api.user.UserManager;

import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A {@link TicketViewFactory} for the supervisor view.
 */
public class SupervisorTicketViewDefinition implements TicketViewFactory
{
    /**
     * The key of this ticket view
     */
    public static final String KEY = "supervisor";

    @Override
    public String getID()
    {
        return KEY;
    }

    @Override
    public String getDisplayName()
    {
        return SupervisorSubViewGrouping.INSTANCE.getDisplayName();
    }

    @Override
    public String getDescription()
    {
        // This view supplies no description text.
        return null;
    }

    @Override
    public String getCategoryKey()
    {
        return "supervisor";
    }

    /**
     * Create the search expression for this {@link SupervisorTicketViewDefinition}
     * 
     * @param accountID the account of the supervisor
     * @param locale the locale for the user search
     * @return null when no {@link com.inet.helpdesk.core.ticketmanager.fields.usergroup.UserGroupVO} are found
     */
    @Nullable
    public static AndSearchExpression createSearchExpression( GUID accountID, @Nonnull Locale locale )
    {
        // An account that supervises no group gets null here and from createSearchCommand, rather
        // than an expression that matches nothing.
        List<UserGroupVO> groupsWhereUserIsSupervisor = UserGroupVOManager.getInstance()
                                                                          .getGroupsWhereUserIsSupervisor( accountID );
        if( groupsWhereUserIsSupervisor.isEmpty() )
        {
            return null;
        }
        Set<Integer> groupIDs = groupsWhereUserIsSupervisor.stream()
                                                                             .map( FieldVO::getId )
                                                                             .collect( Collectors.toSet() );
        // Members are resolved once, when this method runs, through the user search engine. The
        // returned GUID set becomes the ownerid IN list, so later membership changes need a new
        // expression.
        IndexSearchEngine<GUID> usersSearchEngine = UserManager.getInstance().getSearchEngine();
        SearchCommand oursUsers = new SearchCommand( locale,
                                                     "groupid",
                                                     SearchTermOperator.IN,
                                                     groupIDs );
        Set<GUID> users = usersSearchEngine.simpleSearch( oursUsers );
        AndSearchExpression searchExpression = new AndSearchExpression();
        searchExpression.add( new SearchCondition( "ownerid", SearchTermOperator.IN, users ) );
        // Reuses the shared NO_WORKFLOW instance from the own-tickets view, so both views filter
        // on the same workflowslave value.
        searchExpression.add( OwnTicketViewDefinition.NO_WORKFLOW );
        CustomTicketViewDefinition.addCondition_forEndUserFromTicketNumber( accountID, searchExpression );
        return searchExpression;
    }

    @Override
    public SearchCommand createSearchCommand( GUID accountID, Locale locale, IndexSearchEngine<Integer> searchEngine )
    {
        AndSearchExpression searchExpression = createSearchExpression( accountID, locale );
        // Callers must accept a null command for accounts that supervise no group.
        if( searchExpression == null )
        {
            return null;
        }
        return new SearchCommand( locale, searchExpression );
    }

    @Override
    public SubViewGroupingDefinition getSubViewGrouping()
    {
        // Always returns the singleton grouping, unlike the open-tickets and shared-with-me views,
        // whose grouping is optional and may be null.
        return SupervisorSubViewGrouping.INSTANCE;
    }
}
