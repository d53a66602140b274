/*
 * Turns user group events into version bumps of the two resource groupings. Each of the six group
 * callbacks passes its group to resourceChanged, which acts only for groups of the resource type
 * and then raises the metadata version of both ResourceSubViewGrouping and
 * MyResourceSubViewGrouping.
 */
package com.inet.helpdesk.ticketview;

import com.inet.helpdesk.ticketview.subview.MyResourceSubViewGrouping;
import com.inet.helpdesk.ticketview.subview.ResourceSubViewGrouping;
import com.inet.helpdesk.usersandgroups.HDUsersAndGroups;
import com.inet.usersandgroups.api.groups.UserGroupEventListener;
import com.inet.usersandgroups.api.groups.UserGroupInfo;

/**
 * Tells the resource groupings when a resource changes in a way the sub views show (name, parent, members, state),
 * so that the clients read the sub views again.
 */
public class TicketViewGroupEventListener implements UserGroupEventListener
{
    /**
     * {@inheritDoc}
     */
    @Override
    public void groupCreated( UserGroupInfo groupInfo )
    {
        resourceChanged( groupInfo );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void groupRenamed( String previousGroupName, UserGroupInfo groupInfo )
    {
        // The previous name is not used; only the group after the rename is checked.
        resourceChanged( groupInfo );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void groupParentChanged( UserGroupInfo groupInfo )
    {
        resourceChanged( groupInfo );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void groupMembersUpdated( UserGroupInfo groupInfo )
    {
        resourceChanged( groupInfo );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void groupDeleted( UserGroupInfo groupInfo )
    {
        resourceChanged( groupInfo );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void groupDeactivated( UserGroupInfo groupInfo )
    {
        resourceChanged( groupInfo );
    }

    /**
     * A null group, or a group of any type other than RESOURCE, leaves both groupings unchanged.
     */
    private static void resourceChanged( UserGroupInfo groupInfo )
    {
        if( groupInfo != null && groupInfo.getType() == HDUsersAndGroups.RESOURCE )
        {
            // Both versions rise on every resource event, even when the change affects the sub
            // views of only one grouping.
            ResourceSubViewGrouping.INSTANCE.incMetaDataVersion();
            MyResourceSubViewGrouping.INSTANCE.incMetaDataVersion();
        }
    }
}
