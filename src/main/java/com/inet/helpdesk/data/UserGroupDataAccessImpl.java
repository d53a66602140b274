package com.inet.helpdesk.data;

import com.inet.helpdesk.core.ticketmanager.fields.usergroup.UserGroupVOManager;
import com.inet.helpdesk.core.servlets.rpc.ProxyPacketHandler;
import com.inet.helpdesk.shared.communication.UserGroupDataAccess;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * The user groups of the old data model, read through the {@link UserGroupVOManager}; answers the desktop client's
 * calls of {@link UserGroupDataAccess}.
 */
public class UserGroupDataAccessImpl extends ProxyPacketHandler implements UserGroupDataAccess
{
    @Override
    public Class<?> getRemoteInterface()
    {
        return UserGroupDataAccess.class;
    }

    @Override
    public Map<Integer, String> getAllDisplayNames( boolean onlyActive ) throws IOException
    {
        try
        {
            return new HashMap<>( UserGroupVOManager.getInstance().getAllAttributeDisplayNames( onlyActive ) );
        }
        catch( IllegalStateException e )
        {
            throw new IOException( "The user groups can not be read", e );
        }
    }
}
