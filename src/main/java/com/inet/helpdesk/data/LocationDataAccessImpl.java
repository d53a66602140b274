/*
 * Answers the desktop client's remote location calls: getRemoteInterface names the interface this
 * proxy handler serves, and getAllDisplayNames copies the location manager's id-to-name map,
 * turning its IllegalStateException into the IOException the remote interface declares.
 */
package com.inet.helpdesk.data;

import com.inet.helpdesk.core.ticketmanager.fields.location.LocationManager;
import com.inet.helpdesk.core.servlets.rpc.ProxyPacketHandler;
import com.inet.helpdesk.shared.communication.LocationDataAccess;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * The locations of the users, read through the {@link LocationManager}; answers the desktop client's calls of
 * {@link LocationDataAccess}.
 */
public class LocationDataAccessImpl extends ProxyPacketHandler implements LocationDataAccess
{
    @Override
    public Class<?> getRemoteInterface()
    {
        return LocationDataAccess.class;
    }

    @Override
    public Map<Integer, String> getAllDisplayNames( boolean onlyActive ) throws IOException
    {
        try
        {
            // Copied into a HashMap, so the caller gets a map of its own, whatever map type the
            // manager returns.
            return new HashMap<>( LocationManager.getInstance().getAllAttributeDisplayNames( onlyActive ) );
        }
        catch( IllegalStateException e )
        {
            throw new IOException( "The locations can not be read", e );
        }
    }
}
