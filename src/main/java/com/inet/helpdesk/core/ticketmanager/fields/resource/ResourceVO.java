package com.inet.helpdesk.core.ticketmanager.fields.resource;

import com.inet.annotations.JsonData;
import com.inet.helpdesk.core.ticketmanager.fields.Deletable;
import com.inet.helpdesk.core.ticketmanager.fields.FieldVO;

/**
 * A resource in the old form of a table row; resources are user groups of the type resource now,
 * see {@link ResourceManager}. The fields are named like the columns of the table tblRessourcen.
 */
@JsonData
public class ResourceVO extends FieldVO implements Deletable
{
    private String  ResBezeichnung;

    private int     ParentID;

    private String  Email;

    private int     EscResID;

    private double  Stundensatz;

    private int     Msg;

    private long    Rechte;

    private boolean geloescht;

    /**
     * For the reflective reading of the database and JSON.
     */
    private ResourceVO()
    {
        super();
    }

    /**
     * @param id the resource id
     * @param name the name
     * @param parentID the id of the parent resource, 0 for none
     * @param email the mail address
     * @param escalationID the id of the resource tickets escalate to, 0 for none
     * @param hourlyRate the hourly rate
     * @param msg the notification settings
     * @param permissionFlags the settings of the resource
     * @param deleted whether the resource is deleted
     */
    public ResourceVO( int id, String name, int parentID, String email, int escalationID, double hourlyRate, int msg, long permissionFlags,
                       boolean deleted )
    {
        super( id );
        this.ResBezeichnung = name;
        this.ParentID = parentID;
        this.Email = email;
        this.EscResID = escalationID;
        this.Stundensatz = hourlyRate;
        this.Msg = msg;
        this.Rechte = permissionFlags;
        this.geloescht = deleted;
    }

    @Override
    public String getDisplayValue()
    {
        return ResBezeichnung;
    }

    /**
     * @return the id of the parent resource, 0 for none
     */
    public int getParentID()
    {
        return ParentID;
    }

    /**
     * @return the mail address
     */
    public String getEmail()
    {
        return Email;
    }

    /**
     * @return the id of the resource tickets escalate to, 0 for none
     */
    public int getEscalationID()
    {
        return EscResID;
    }

    /**
     * @return the hourly rate
     */
    public double getHourlyRate()
    {
        return Stundensatz;
    }

    /**
     * @return the notification settings
     */
    public int getMsg()
    {
        return Msg;
    }

    /**
     * @return the settings of the resource
     */
    public long getPermissionFlags()
    {
        return Rechte;
    }

    @Override
    public boolean isDeleted()
    {
        return geloescht;
    }
}
