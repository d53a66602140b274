package com.inet.helpdesk.core.ticketmanager.fields.location;

import com.inet.annotations.JsonData;
import com.inet.helpdesk.core.ticketmanager.fields.Deletable;
import com.inet.helpdesk.core.ticketmanager.fields.FieldVO;

/**
 * A location of users. The fields are the columns of the table tblGebaeude (the id is GebID).
 */
@JsonData
public class LocationVO extends FieldVO implements Deletable
{
    private String  GebBezeichnung;

    private String  Adresse;

    private String  Telefon;

    private String  Bemerkung;

    private int     ResID;

    private boolean geloescht;

    private Integer SLAID;

    /**
     * For the reflective reading of the database and JSON.
     */
    private LocationVO()
    {
        super();
    }

    /**
     * @param id the id, -1 for a new location
     * @param name the name
     * @param address the address, null for none
     * @param telephone the telephone number, null for none
     * @param comment a comment, null for none
     * @param resourceID the id of the resource in charge of the location, 0 for none
     * @param deleted whether the location is deleted
     */
    public LocationVO( int id, String name, String address, String telephone, String comment, int resourceID, boolean deleted )
    {
        super( id );
        this.GebBezeichnung = name;
        this.Adresse = address;
        this.Telefon = telephone;
        this.Bemerkung = comment;
        this.ResID = resourceID;
        this.geloescht = deleted;
    }

    @Override
    public String getDisplayValue()
    {
        return GebBezeichnung;
    }

    /**
     * @return the address, null for none
     */
    public String getAddress()
    {
        return Adresse;
    }

    /**
     * @return the comment, null for none
     */
    public String getComment()
    {
        return Bemerkung;
    }

    /**
     * @return the id of the resource in charge of the location, 0 for none
     */
    public int getResourceID()
    {
        return ResID;
    }

    @Override
    public boolean isDeleted()
    {
        return geloescht;
    }

    /**
     * @return the id of the priority of the service level of the location, null for none
     */
    public Integer getSLA_PriID()
    {
        return SLAID;
    }
}
