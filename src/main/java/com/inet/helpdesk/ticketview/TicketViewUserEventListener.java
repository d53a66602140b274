package com.inet.helpdesk.ticketview;

import com.inet.helpdesk.ticketview.subview.MyResourceSubViewGrouping;
import com.inet.helpdesk.ticketview.subview.ResourceSubViewGrouping;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserEventListener;

import java.util.Objects;

/**
 * Tells the resource groupings when the permissions of a user change: which resources a user sees as sub views, and
 * with which access, follows the permissions to read and write the tickets of all resources; so the clients read the
 * sub views again.
 */
public class TicketViewUserEventListener implements UserEventListener
{
    /**
     * {@inheritDoc}
     */
    @Override
    public void userAccountUpdated( UserAccount oldAccount, UserAccount newAccount )
    {
        if( oldAccount != null && newAccount != null && !Objects.equals( oldAccount.getPermissions(), newAccount.getPermissions() ) )
        {
            ResourceSubViewGrouping.INSTANCE.incMetaDataVersion();
            MyResourceSubViewGrouping.INSTANCE.incMetaDataVersion();
        }
    }
}
