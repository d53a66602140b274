package com.inet.helpdesk.core.ticketmanager.fields.usergroup;

import com.inet.helpdesk.core.ticketmanager.fields.GenericFieldsManager;

import java.net.URL;

/**
 * The groups of users, stored in tblBenutzerGruppe.
 */
public class UserGroupVOManager extends GenericFieldsManager<UserGroupVO>
{
    private static final UserGroupVOManager MANAGER = new UserGroupVOManager();

    private UserGroupVOManager()
    {
        super( UserGroupVO.class, "tblBenutzerGruppe" );
    }

    /**
     * @return the instance
     */
    public static UserGroupVOManager getInstance()
    {
        return MANAGER;
    }

    /**
     * Groups of users have no icons.
     */
    @Override
    public URL getIcon( int id, int size )
    {
        return null;
    }
}
