package com.inet.helpdesk.ticketview.standardviews;

import com.inet.helpdesk.HelpDeskServer;
import com.inet.helpdesk.core.permissions.HdPermissions;
import com.inet.helpdesk.core.ticketview.TicketViewFactory;
import com.inet.helpdesk.shared.model.Status;
import com.inet.id.GUID;
import com.inet.permissions.SystemPermissionChecker;
import com.inet.search.command.SearchCommand;
import com.inet.search.command.SearchCondition;
import com.inet.search.command.SearchCondition.SearchTermOperator;
import com.inet.search.index.IndexSearchEngine;
import com.inet.usersandgroups.api.user.UserManager;

import java.net.URL;
import java.util.Locale;

import javax.annotation.Nonnull;

/**
 * Ticket view of the inquiries: the open tickets that are not dispatched yet (they have no dispatching step). Only
 * dispatchers dispatch, so only they see the view.
 */
public class InquiryTicketViewDefinition implements TicketViewFactory
{
    /**
     * The key of this ticket view
     */
    public static final String KEY = "inquiry";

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
        return HelpDeskServer.class.getResource( "images/ticketview/inquiry.png" );
    }

    /**
     * {@inheritDoc} Null for a user who is no dispatcher.
     */
    @Override
    public SearchCommand createSearchCommand( @Nonnull GUID accountID, Locale locale, IndexSearchEngine<Integer> searchEngine )
    {
        if( !SystemPermissionChecker.hasAnyPermission( UserManager.getInstance().getUserAccount( accountID ), HdPermissions.DISPATCHER ) )
        {
            return null;
        }
        return new SearchCommand( locale,
                                  new SearchCondition( "statusid", SearchTermOperator.BETWEEN,
                                                       new Object[] { Integer.valueOf( Status.OPEN_MIN ), Integer.valueOf( Status.CLOSED_MIN - 1 ) } ),
                                  new SearchCondition( "dispatchingreastepid", SearchTermOperator.Equals, null ) );
    }
}
