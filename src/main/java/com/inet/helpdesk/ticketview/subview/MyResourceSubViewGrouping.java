package com.inet.helpdesk.ticketview.subview;

import com.inet.usersandgroups.api.user.UserAccount;

import javax.annotation.Nonnull;

/**
 * Grouping to show the resources of the user: the resources the user is a member of, and the resources of tickets
 * shared with the user, whatever the user's permission to read all resources.
 */
public class MyResourceSubViewGrouping extends ResourceSubViewGrouping
{
    /**
     * Instance of this class
     */
    public static final MyResourceSubViewGrouping INSTANCE = new MyResourceSubViewGrouping();

    private MyResourceSubViewGrouping()
    {
        super();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @Nonnull
    public String getKey()
    {
        return "myresourceid";
    }

    /**
     * {@inheritDoc} The permission to read the tickets of all resources does not count here, so only the resources
     * of the user are listed.
     */
    @Override
    boolean getReadRight( UserAccount userAccount )
    {
        return false;
    }
}
