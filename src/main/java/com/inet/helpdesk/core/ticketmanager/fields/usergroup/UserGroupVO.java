package com.inet.helpdesk.core.ticketmanager.fields.usergroup;

import com.inet.annotations.JsonData;
import com.inet.helpdesk.core.ticketmanager.fields.Deletable;
import com.inet.helpdesk.core.ticketmanager.fields.FieldVO;

/**
 * A group of users (not a user group of the user manager). The fields are the columns of the
 * table tblBenutzerGruppe (the id is BgrID).
 */
@JsonData
public class UserGroupVO extends FieldVO implements Deletable
{
    private String  GroupName;

    private int     SLAID;

    private int     AutResID;

    private boolean geloescht;

    /**
     * For the reflective reading of the database and JSON.
     */
    private UserGroupVO()
    {
        super();
    }

    /**
     * @param id the id, -1 for a new group
     * @param name the name
     * @param slaID the id of the service level agreement of the group, 0 for none
     * @param defaultAuthorisationResource the id of the resource that authorizes tickets of the group's users, 0 for none
     * @param deleted whether the group is deleted
     */
    public UserGroupVO( int id, String name, int slaID, int defaultAuthorisationResource, boolean deleted )
    {
        super( id );
        this.GroupName = name;
        this.SLAID = slaID;
        this.AutResID = defaultAuthorisationResource;
        this.geloescht = deleted;
    }

    @Override
    public String getDisplayValue()
    {
        return GroupName;
    }

    /**
     * @return the id of the service level agreement of the group, 0 for none
     */
    public int getSLAID()
    {
        return SLAID;
    }

    /**
     * @return the id of the resource that authorizes tickets of the group's users, 0 for none
     */
    public int getDefaultAuthorisationResource()
    {
        return AutResID;
    }

    @Override
    public boolean isDeleted()
    {
        return geloescht;
    }
}
