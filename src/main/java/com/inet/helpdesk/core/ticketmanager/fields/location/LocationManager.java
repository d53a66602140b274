package com.inet.helpdesk.core.ticketmanager.fields.location;

import com.inet.helpdesk.core.ticketmanager.fields.GenericFieldsManager;

import java.net.URL;

/**
 * The locations of users, stored in tblGebaeude.
 */
public class LocationManager extends GenericFieldsManager<LocationVO>
{
    private static final LocationManager MANAGER = new LocationManager();

    private LocationManager()
    {
        super( LocationVO.class, "tblGebaeude" );
    }

    /**
     * @return the instance
     */
    public static LocationManager getInstance()
    {
        return MANAGER;
    }

    /**
     * Locations have no icons.
     */
    @Override
    public URL getIcon( int id, int size )
    {
        return null;
    }
}
