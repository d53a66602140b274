package com.inet.helpdesk.servlets.rpc.handler;

import com.inet.helpdesk.core.servlets.rpc.ProxyPacketHandler;
import com.inet.permissions.AccessDeniedException;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserManager;

/**
 * A proxy packet handler that answers signed-in users only.
 */
public abstract class SignedInPacketHandler extends ProxyPacketHandler
{
    /**
     * @param account the signed-in user
     * @return whether the user may call this handler; every signed-in user by default
     */
    protected boolean isAllowed( UserAccount account )
    {
        return true;
    }

    /**
     * Refuses a call without signed-in user or of a user who is not allowed, else runs it.
     */
    @Override
    public Object handle( String method, String arguments ) throws Exception
    {
        UserAccount account = UserManager.getInstance().getCurrentUserAccount();
        if( account == null || !isAllowed( account ) )
        {
            throw new AccessDeniedException( account == null ? "No user is signed in" : "The user " + account.getDisplayName() + " may not call " + getName() );
        }
        return super.handle( method, arguments );
    }
}
