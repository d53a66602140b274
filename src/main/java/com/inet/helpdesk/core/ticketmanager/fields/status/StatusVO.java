package com.inet.helpdesk.core.ticketmanager.fields.status;

import com.inet.annotations.JsonData;
import com.inet.helpdesk.core.ticketmanager.fields.FieldVO;

/**
 * A status of tickets, see {@link com.inet.helpdesk.shared.model.Status} for the ranges of the
 * ids. The fields are the columns of the table tblStatus (the id is StaID).
 */
@JsonData
public class StatusVO extends FieldVO
{
    private String StaBezeichnung;

    private String StaImage;

    /**
     * For the reflective reading of the database and JSON.
     */
    private StatusVO()
    {
        super();
    }

    /**
     * @param id the id
     * @param name the name
     * @param imageName the file name of the icon, null for none
     */
    public StatusVO( int id, String name, String imageName )
    {
        super( id );
        this.StaBezeichnung = name;
        this.StaImage = imageName;
    }

    @Override
    public String getDisplayValue()
    {
        return StaBezeichnung;
    }

    /**
     * @return the file name of the icon, null for none
     */
    public String getImageName()
    {
        return StaImage;
    }
}
