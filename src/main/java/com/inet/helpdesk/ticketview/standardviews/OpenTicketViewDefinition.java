/*
 * Defines the global view of open tickets: tickets whose statusid falls in a fixed range, minus
 * those whose dispatchingreastepid condition matches null, optionally narrowed by resource
 * permissions. createSearchCommand starts from the global search command and inserts the
 * open-ticket conditions into it. createOpenTicketSearchCommand instead builds a standalone
 * command that adds the end-user condition and the resource restriction. Which status range is
 * used depends on the hide-reminder option, read on each call, so a change takes effect on the
 * next search. An optional sub view grouping given at construction appends its marker to every
 * command built by createSearchCommand.
 */
package com.inet.helpdesk.ticketview.standardviews;

import com.inet.helpdesk.HelpDeskServer;
import com.inet.helpdesk.core.permissions.HdPermissions;
import com.inet.helpdesk.core.ticketview.CustomTicketViewDefinition;
import com.inet.helpdesk.core.ticketview.GlobalSearchViewDefinition;
import com.inet.helpdesk.core.ticketview.SubViewGroupingDefinition;
import com.inet.helpdesk.core.ticketview.TicketViewFactory;
import com.inet.helpdesk.ticketview.TicketViewManagerImpl;
import com.inet.helpdesk.ticketview.subview.ResourceSubViewGrouping;
import com.inet.id.GUID;
import com.inet.permissions.SystemPermissionChecker;
import com.inet.search.command.AndSearchExpression;
import com.inet.search.command.OrSearchExpression;
import com.inet.search.command.SearchCommand;
import com.inet.search.command.SearchCondition;
import com.inet.search.command.SearchCondition.SearchTermOperator;
import com.inet.search.command.SubtractSearchExpression;
import com.inet.search.index.IndexSearchEngine;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserManager;

import java.net.URL;
import java.util.HashSet;
import java.util.Locale;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class OpenTicketViewDefinition implements TicketViewFactory
{
    /**
     * The key of this ticket view
     */
    public static final String KEY = "opentickets";

    /**
     * Grouping for sub views. It is null when the public no-argument constructor is used, and then
     * createSearchCommand appends no marker.
     */
    private final SubViewGroupingDefinition subViewGrouping;

    /**
     * Create new instance
     */
    public OpenTicketViewDefinition()
    {
        this(null);
    }

    /**
     * Create new instance
     * 
     * @param subViewGrouping the optional grouping for sub views
     */
    OpenTicketViewDefinition( @Nullable SubViewGroupingDefinition subViewGrouping )
    {
        this.subViewGrouping = subViewGrouping;
    }

    /**
     * Combines a statusid BETWEEN condition over 0 and 299 with a subtraction of tickets whose
     * dispatchingreastepid equals null. Both must hold, because they sit in one AND expression.
     */
    private static AndSearchExpression createOpenTicketsWithReminderExpression()
    {
        AndSearchExpression openTickets = new AndSearchExpression();
        openTickets.add( new SearchCondition( "statusid",
                                              SearchTermOperator.BETWEEN,
                                              new Object[]{ Integer.valueOf( 0 ),
                                                            Integer.valueOf( 299 ) } ) );
        openTickets.add( new SubtractSearchExpression( new SearchCondition( "dispatchingreastepid",
                                                                            SearchTermOperator.Equals,
                                                                            null ) ) );
        return openTickets;
    }

    /**
     * Same shape as the variant with reminders, except that the status range is split into two
     * BETWEEN conditions, 0 to 149 OR 151 to 299. This drops the value 150, which sits between the
     * two ranges.
     */
    private static AndSearchExpression createOpenTicketsWithoutReminderExpression()
    {
        AndSearchExpression openTickets = new AndSearchExpression();
        OrSearchExpression or = new OrSearchExpression();
        or.add( new SearchCondition( "statusid",
                                     SearchTermOperator.BETWEEN,
                                     new Object[]{ Integer.valueOf( 0 ),
                                                   Integer.valueOf( 149 ) } ) );
        or.add( new SearchCondition( "statusid",
                                     SearchTermOperator.BETWEEN,
                                     new Object[]{ Integer.valueOf( 151 ),
                                                   Integer.valueOf( 299 ) } ) );
        openTickets.add( or );
        openTickets.add( new SubtractSearchExpression( new SearchCondition( "dispatchingreastepid",
                                                                            SearchTermOperator.Equals,
                                                                            null ) ) );
        return openTickets;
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
        return HelpDeskServer.class.getResource( "images/ticketview/opentickets.png" );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public SearchCommand createSearchCommand( @Nonnull GUID accountID, Locale locale, IndexSearchEngine<Integer> searchEngine )
    {
        // The global command supplies the account's base search rules. The open-ticket conditions
        // are inserted at index 0 of its expression, ahead of the existing conditions, rather than
        // replacing them.
        SearchCommand command = GlobalSearchViewDefinition.INSTANCE.createSearchCommand( accountID, locale, searchEngine );
        // add the filter for open tickets
        command.getSearchExpression().addAll( 0, getOpenTickets() );
        if( subViewGrouping != null )
        {
            subViewGrouping.appendMarker( command );
        }
        return command;
    }

    @Nonnull
    private static AndSearchExpression getOpenTickets()
    {
        // The option is read on every call, and a new expression object is built each time rather
        // than kept in a field.
        if( TicketViewManagerImpl.OPTION_HIDE_REMINDER.get() )
        {
            return createOpenTicketsWithoutReminderExpression();
        }
        return createOpenTicketsWithReminderExpression();
    }

    /**
     * Builds an open-ticket command without the global search rules, in this order: open-ticket
     * conditions, then the end-user condition from addCondition_forEndUserFromTicketNumber, then
     * the resource restriction. It can return null through addResourcePermissions, so callers must
     * check the result.
     */
    static SearchCommand createOpenTicketSearchCommand( @Nonnull GUID accountID, @Nonnull Locale locale )
    {
        SearchCommand command = new SearchCommand( locale, getOpenTickets() );

        CustomTicketViewDefinition.addCondition_forEndUserFromTicketNumber( accountID, command.getSearchExpression() );

        return addResourcePermissions( command, accountID );
    }

    /**
     * Returns the command unchanged for accounts that have TICKET_RESOURCES_READ. Otherwise it
     * adds resourceid IN the account's resource IDs to the command's expression and returns the
     * same command. For example, an account without the permission and with zero resources gets
     * null rather than a command.
     */
    @Nullable
    public static SearchCommand addResourcePermissions( @Nonnull SearchCommand command, @Nonnull GUID accountID )
    {
        UserAccount userAccount = UserManager.getInstance().getUserAccount( accountID );
        if( !SystemPermissionChecker.hasAnyPermission( userAccount, HdPermissions.TICKET_RESOURCES_READ ) )
        {
            HashSet<GUID> resourceIDs = ResourceSubViewGrouping.getResourceIDs( accountID );
            if( resourceIDs.size() == 0 )
            {
                // return null when the user does not have any resources
                return null;
            }

            SearchCondition condition =
                                      new SearchCondition( "resourceid",
                                                           SearchTermOperator.IN,
                                                           resourceIDs );
            command.getSearchExpression().add( condition );
        }
        return command;
    }
}
