package com.inet.helpdesk.core.ticketmanager.fields.priority;

import com.inet.annotations.JsonData;
import com.inet.helpdesk.core.ticketmanager.fields.Deletable;
import com.inet.helpdesk.core.ticketmanager.fields.FieldVO;

/**
 * A priority of tickets. The fields are the columns of the table tblPrioritaeten (the id is PriID).
 */
@JsonData
public class PriorityVO extends FieldVO implements Deletable
{
    private String  PriBezeichnung;

    private String  PriImage;

    private boolean geloescht;

    /**
     * For the reflective reading of the database and JSON.
     */
    private PriorityVO()
    {
        super();
    }

    /**
     * @param id the id, -1 for a new priority
     * @param name the name
     * @param imageName the file name of the icon, null for none
     * @param deleted whether the priority is deleted
     */
    public PriorityVO( int id, String name, String imageName, boolean deleted )
    {
        super( id );
        this.PriBezeichnung = name;
        this.PriImage = imageName;
        this.geloescht = deleted;
    }

    @Override
    public String getDisplayValue()
    {
        return PriBezeichnung;
    }

    /**
     * @return the file name of the icon, null for none
     */
    public String getImageName()
    {
        return PriImage;
    }

    @Override
    public boolean isDeleted()
    {
        return geloescht;
    }
}
