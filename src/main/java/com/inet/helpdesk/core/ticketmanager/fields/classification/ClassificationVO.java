package com.inet.helpdesk.core.ticketmanager.fields.classification;

import com.inet.annotations.JsonData;
import com.inet.helpdesk.core.ticketmanager.fields.Deletable;
import com.inet.helpdesk.core.ticketmanager.fields.FieldVO;

/**
 * A classification of tickets. The fields are the columns of the table tblKlasse (the id is
 * KlaID).
 */
@JsonData
public class ClassificationVO extends FieldVO implements Deletable
{
    private String  KlassenName;

    private String  KlaImage;

    private boolean geloescht;

    /**
     * For the reflective reading of the database and JSON.
     */
    private ClassificationVO()
    {
        super();
    }

    /**
     * @param id the id, -1 for a new classification
     * @param name the name
     * @param imageName the file name of the icon, null for none
     * @param deleted whether the classification is deleted
     */
    public ClassificationVO( int id, String name, String imageName, boolean deleted )
    {
        super( id );
        this.KlassenName = name;
        this.KlaImage = imageName;
        this.geloescht = deleted;
    }

    @Override
    public String getDisplayValue()
    {
        return KlassenName;
    }

    /**
     * @return the file name of the icon, null for none
     */
    public String getImageName()
    {
        return KlaImage;
    }

    @Override
    public boolean isDeleted()
    {
        return geloescht;
    }
}
