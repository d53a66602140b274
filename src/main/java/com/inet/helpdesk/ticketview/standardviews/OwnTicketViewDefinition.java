/*
 * Defines the global view listing tickets owned by the requesting account whose workflowslave tag
 * is false. The search command combines an ownerid condition with the shared NO_WORKFLOW
 * condition, then adds the end-user condition. The icon key and the icon both come from
 * UserManager's current user, not from the account passed to createSearchCommand.
 */
package com.inet.helpdesk.ticketview.standardviews;

import com.inet.helpdesk.core.ticketview.CustomTicketViewDefinition;
import com.inet.helpdesk.core.ticketview.TicketViewFactory;
import com.inet.helpdesk.ticketmanager.search.SearchTagWorkflowSlave;
import com.inet.id.GUID;
import com.inet.plugin.image.UserAvatar;
import com.inet.search.command.SearchCommand;
import com.inet.search.command.SearchCondition;
import com.inet.search.command.SearchCondition.SearchTermOperator;
import com.inet.search.index.IndexSearchEngine;
import com.inet.usersandgroups.api.user.UserManager;

import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Locale;

public class OwnTicketViewDefinition implements TicketViewFactory
{

    /**
     * The key of this ticket view
     */
    public static final String KEY = "mytickets";

    /**
     * Static condition for a workflowslave value of false. SupervisorTicketViewDefinition reuses
     * this same instance in its expressions.
     */
    public static final SearchCondition NO_WORKFLOW = new SearchCondition( "workflowslave",
                                                                           SearchTermOperator.Equals,
                                                                           SearchTagWorkflowSlave.valueAsInt( false ) );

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
    public String getIconKey()
    {
        // Using the current user's ID as the key gives each user their own icon key. Without a
        // current user, the interface's default key is used.
        GUID currentUser = UserManager.getRecoveryEnabledInstance().getCurrentUserAccountID();
        if( currentUser != null )
        {
            return currentUser.toString();
        }
        return TicketViewFactory.super.getIconKey();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public URL getIconURL( String iconKey, int sizeRequested )
    {
        // Always renders a 32 pixel circle avatar of the current user, ignoring iconKey and
        // sizeRequested. The PNG bytes are then Base64-encoded into a data URL.
        byte[] encode = Base64.getEncoder().encode( UserAvatar.getCircleAvatar( UserManager.getRecoveryEnabledInstance()
                                                                                           .getCurrentUserAccountID(),
                                                                                32 ) );

        String iconURL = "data:image/png;base64," + new String( encode, StandardCharsets.UTF_8 );
        try
        {
            return new URL( iconURL );
        }
        catch( MalformedURLException e )
        {
            // Returns null instead of propagating the exception when the URL cannot be
            // constructed.
            return null;
        }
    }

    @Override
    public SearchCommand createSearchCommand( GUID accountID, Locale locale, IndexSearchEngine<Integer> searchEngine )
    {
        // accountID must not be null, because its string form is used as the ownerid value.
        SearchCommand command =
                              new SearchCommand( locale,
                                                 new SearchCondition( "ownerid",
                                                                      SearchTermOperator.Equals,
                                                                      accountID.toString() ),
                                                 NO_WORKFLOW );
        CustomTicketViewDefinition.addCondition_forEndUserFromTicketNumber( accountID, command.getSearchExpression() );
        return command;
    }

}
