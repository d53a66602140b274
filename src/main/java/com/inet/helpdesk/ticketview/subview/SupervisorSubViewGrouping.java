/*
 * Offers one sub view per team the account supervises and limits tickets to those owned by the
 * team's members. getSubViews lists the teams, and appendMarker puts an empty-prefix ownerid
 * condition into a command. patchSearchCommand later replaces that marker, and any ownerid IN
 * condition, with an IN over the members found in the user index. getConditionSupplier builds the
 * same member restriction from a team ID string, as a join on the user index.
 */
package com.inet.helpdesk.ticketview.subview;

import com.inet.helpdesk.core.ticketmanager.fields.usergroup.UserGroupVO;
import com.inet.helpdesk.core.ticketmanager.fields.usergroup.UserGroupVOManager;
import com.inet.helpdesk.core.ticketmanager.model.Tickets;
import com.inet.helpdesk.core.ticketview.TicketViewFactory;
import com.inet.helpdesk.core.ticketview.subview.SimpleSubViewGrouping;
import com.inet.helpdesk.core.ticketview.subview.SubView;
import com.inet.id.GUID;
import com.inet.search.command.AndSearchExpression;
import com.inet.search.command.JoinSearchCondition;
import com.inet.search.command.SearchCommand;
import com.inet.search.command.SearchCondition;
import com.inet.search.command.SearchCondition.SearchTermOperator;
import com.inet.search.command.SearchExpression;
import com.inet.search.index.IndexSearchEngine;
import com.inet.usersandgroups.api.user.UserManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.function.Supplier;

import javax.annotation.Nonnull;

/**
 * Grouping to show tickets of team members
 */
public class SupervisorSubViewGrouping extends SimpleSubViewGrouping
{

    /**
     * Instance of this class
     */
    public static final SupervisorSubViewGrouping INSTANCE = new SupervisorSubViewGrouping();

    /**
     * Private, so INSTANCE is the only object of this class.
     */
    private SupervisorSubViewGrouping()
    {
        super("supervisor");
    }

    /** {@inheritDoc} */
    @Override
    public String getDisplayName()
    {
        return Tickets.MSG.getMsg("viewgroup.supervisor");
    }

    @Override
    @SuppressWarnings("Duplicates")
    public List<TicketViewFactory> getSubViews(TicketViewFactory parent, GUID accountID, Locale locale)
    {
        List<UserGroupVO> groups = UserGroupVOManager.getInstance().getGroupsWhereUserIsSupervisor(accountID);
        // An account that supervises no team gets null, not an empty list.
        if(groups.isEmpty())
        {
            return null;
        }
        ArrayList<SubView<Integer>> result = new ArrayList<>();
        for(UserGroupVO g : groups)
        {
            Integer id = g.getId();
            result.add(new SubView<>(parent, this, id, g.getDisplayValue(), null, id.toString()));
        }
        // The raw cast turns the list of SubView<Integer> into the declared
        // List<TicketViewFactory>.
        return (List)result;
    }

    @Override
    public void appendMarker(com.inet.search.command.SearchCommand command)
    {
        // The empty prefix marks where the team restriction belongs. With no other condition the
        // marker becomes the search condition itself; otherwise it is added only as a boosting
        // expression.
        SearchCondition marker = new SearchCondition("ownerid", SearchTermOperator.StartsWith, "");
        if(command.getSearchExpression().isEmpty())
        {
            command.getSearchExpression().add(marker);
        }
        else
        {
            command.addBoostingExpression(marker);
        }
    }

    @Override
    public void patchSearchCommand(Object id, @Nonnull SearchCommand command, @Nonnull GUID accountID)
    {
        IndexSearchEngine<GUID> searchEngine = UserManager.getInstance().getSearchEngine();
        // Members are the users in the user index whose groupid equals the given ID.
        SearchCommand usersCommand = new SearchCommand("groupid", SearchTermOperator.Equals, id);
        Set<GUID> users = searchEngine.simpleSearch(usersCommand);

        AndSearchExpression expressions = command.getSearchExpression();
        // pos starts at the end and moves to the position of the last removed ownerid condition; i
        // counts only kept expressions, so it indexes the shortened list. Example: [A, marker, B]
        // removes the marker at i = 1 and inserts the IN at 1, giving [A, ownerid IN, B].
        int pos = expressions.size();
        int i = 0;
        Iterator<SearchExpression> it = expressions.iterator();
        while (it.hasNext())
        {
            SearchExpression expr = it.next();
            if (expr.getType() == SearchExpression.Type.Condition)
            {
                SearchCondition cond = (SearchCondition)expr;
                if ("ownerid".equals(cond.getLeftOperand()))
                {
                    switch (cond.getOperator())
                    {
                        case StartsWith:
                            it.remove();
                            pos = i;
                            continue;
                        case IN:
                            // An existing ownerid IN narrows the members to the intersection
                            // before it is dropped.
                            users.retainAll((Collection<?>)cond.getRightOperand());
                            it.remove();
                            pos = i;
                            continue;
                        default:
                    }
                }
            }
            i++;
        }
        expressions.add(pos, new SearchCondition("ownerid", SearchTermOperator.IN, users));
    }

    @Override
    protected Supplier<SearchExpression> getConditionSupplier(String subID)
    {
        try
        {
            // A non-numeric sub ID yields no condition.
            Integer value = Integer.valueOf(subID);
            return () ->
            {
                IndexSearchEngine<GUID> userEngine = UserManager.getInstance().getSearchEngine();
                SearchCommand groupsCommand = new SearchCommand("groupid", SearchTermOperator.Equals, value);
                // The join matches tickets whose ownerid is among the users found by the group
                // query, run when the supplier is called.
                return new JoinSearchCondition("ownerid", userEngine, groupsCommand);
            };
        }
        catch (NumberFormatException e)
        {
            return null;
        }
    }

}
