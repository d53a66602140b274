package com.inet.helpdesk.core.ticketmanager.fields.action;

import com.inet.annotations.JsonData;
import com.inet.helpdesk.core.ticketmanager.fields.Deletable;
import com.inet.helpdesk.core.ticketmanager.fields.FieldVO;

/**
 * An action that can be applied to a ticket; applying it adds a step to the ticket. The fields are
 * the columns of the table tblAktionen (the id is AktID).
 */
@JsonData
public class ActionVO extends FieldVO implements Deletable
{
    private String  AktBezeichnung;

    private int     FolgeStatus;

    private boolean intern;

    private int     MailTyp;

    private int     Zeit;

    private double  Pauschale;

    private boolean geloescht;

    private int     Spezial;

    private boolean versteckt;

    /**
     * For the reflective reading of the database and JSON.
     */
    private ActionVO()
    {
        super();
    }

    /**
     * @param id the id
     * @param name the name shown
     * @param statusID the status the ticket gets; a negative id keeps the status of the ticket
     * @param internal whether the action is used by the server only
     * @param mailType the kind of automatic mail the action sends, 0 for none
     * @param time the processing time in minutes the step gets by default
     * @param lumpSum the lump sum the step gets by default
     * @param deleted whether the action is deleted
     * @param special the special flags; bit 4 means the action is always allowed
     * @param hidden whether the action is not offered to users
     */
    public ActionVO( int id, String name, int statusID, boolean internal, int mailType, int time, double lumpSum, boolean deleted,
                     int special, boolean hidden )
    {
        super( id );
        this.AktBezeichnung = name;
        this.FolgeStatus = statusID;
        this.intern = internal;
        this.MailTyp = mailType;
        this.Zeit = time;
        this.Pauschale = lumpSum;
        this.geloescht = deleted;
        this.Spezial = special;
        this.versteckt = hidden;
    }

    /**
     * @return the id that names the action among the built-in and plug-in actions
     */
    public String getUniqueID()
    {
        return String.valueOf( getId() );
    }

    @Override
    public String getDisplayValue()
    {
        return AktBezeichnung;
    }

    /**
     * @return the status the ticket gets; a negative id keeps the status of the ticket
     */
    public int getStatusID()
    {
        return FolgeStatus;
    }

    /**
     * @return whether the action is used by the server only
     */
    public boolean isInternal()
    {
        return intern;
    }

    /**
     * @return the kind of automatic mail the action sends, 0 for none
     */
    public int getMailType()
    {
        return MailTyp;
    }

    /**
     * @return the processing time in minutes the step gets by default
     */
    public int getTime()
    {
        return Zeit;
    }

    /**
     * @return the lump sum the step gets by default
     */
    public double getLumpSum()
    {
        return Pauschale;
    }

    @Override
    public boolean isDeleted()
    {
        return geloescht;
    }

    /**
     * @return the special flags; bit 4 means the action is always allowed
     */
    public int getSpecial()
    {
        return Spezial;
    }

    /**
     * @return whether the action is not offered to users
     */
    public boolean isHidden()
    {
        return versteckt;
    }

    @Override
    public boolean equals( Object obj )
    {
        return obj instanceof ActionVO && ( (ActionVO)obj ).getId() == getId() && ( (ActionVO)obj ).getUniqueID().equals( getUniqueID() );
    }

    @Override
    public int hashCode()
    {
        return getUniqueID().hashCode();
    }
}
