package com.inet.helpdesk.shared.communication;

import java.io.IOException;
import java.util.Map;

/**
 * The user groups (of the old data model, see the field "groupid") for the desktop client.
 */
public interface UserGroupDataAccess
{
    /**
     * @param onlyActive whether deleted groups are left out
     * @return the names of the groups by id
     * @throws IOException if they can not be read
     */
    Map<Integer, String> getAllDisplayNames( boolean onlyActive ) throws IOException;
}
