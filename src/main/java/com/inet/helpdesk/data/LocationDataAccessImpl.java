package com.inet.helpdesk.data;

import com.inet.helpdesk.core.ticketmanager.fields.location.LocationManager;
import com.inet.helpdesk.shared.communication.LocationDataAccess;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * The locations of the users, read through the {@link LocationManager}.
 */
public class LocationDataAccessImpl implements LocationDataAccess
{
    @Override
    public Map<Integer, String> getAllDisplayNames( boolean onlyActive ) throws IOException
    {
        try
        {
            return new HashMap<>( LocationManager.getInstance().getAllAttributeDisplayNames( onlyActive ) );
        }
        catch( IllegalStateException e )
        {
            throw new IOException( "The locations can not be read", e );
        }
    }
}
