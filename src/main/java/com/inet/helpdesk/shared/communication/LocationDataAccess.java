package com.inet.helpdesk.shared.communication;

import java.io.IOException;
import java.util.Map;

/**
 * Access to the locations of users.
 */
public interface LocationDataAccess
{
    /**
     * @param onlyActive whether deleted locations are left out
     * @return the names of the locations by their ids
     * @throws IOException if the locations can not be read
     */
    Map<Integer, String> getAllDisplayNames( boolean onlyActive ) throws IOException;
}
