package com.inet.helpdesk.core.ticketmanager.fields.category;

import com.inet.annotations.JsonData;
import com.inet.helpdesk.core.ticketmanager.fields.Deletable;
import com.inet.helpdesk.core.ticketmanager.fields.FieldVO;

import java.util.HashSet;
import java.util.Set;

/**
 * A category of tickets; categories form a tree. The fields are the columns of the table tblBetreff
 * (the id is BetID).
 */
@JsonData
public class CategoryVO extends FieldVO implements Deletable
{
    /** The separator of the names in the path of a category. */
    public static final String PATH_SEPARATOR = "\\";

    private String  Betreff;

    private Integer ParentID;

    private Integer ResID;

    private boolean UserInVis;

    private boolean geloescht;

    private String  absender;

    /**
     * For the reflective reading of the database and JSON.
     */
    private CategoryVO()
    {
        super();
    }

    /**
     * @param id the id, -1 for a new category
     * @param name the name
     * @param parentID the id of the parent category, null or 0 for a top category
     * @param resourceID the id of the resource new tickets of the category get, 0 to inherit it
     * @param hidden whether end users can not choose the category
     * @param deleted whether the category is deleted
     * @param sender the sender address of mails about tickets of the category, null for the default
     */
    public CategoryVO( int id, String name, Integer parentID, Integer resourceID, Boolean hidden, boolean deleted, String sender )
    {
        super( id );
        this.Betreff = name;
        this.ParentID = parentID;
        this.ResID = resourceID;
        this.UserInVis = hidden != null && hidden.booleanValue();
        this.geloescht = deleted;
        this.absender = sender;
    }

    @Override
    public String getDisplayValue()
    {
        return Betreff;
    }

    /**
     * @return the id of the parent category, null or 0 for a top category
     */
    public Integer getParentCategoryID()
    {
        return ParentID;
    }

    /**
     * @return the id of the resource new tickets of the category get, 0 to inherit it
     */
    public Integer getResourceID()
    {
        return ResID;
    }

    /**
     * @return whether end users can not choose the category
     */
    public boolean isHidden()
    {
        return UserInVis;
    }

    @Override
    public boolean isDeleted()
    {
        return geloescht;
    }

    /**
     * @return the sender address of mails about tickets of the category, null for the default
     */
    public String getAbsender()
    {
        return absender;
    }

    /**
     * @return the names of the parent categories and this one, separated by {@link #PATH_SEPARATOR},
     *         for example "Hardware\Printer"
     */
    public String getPath()
    {
        StringBuilder path = new StringBuilder( Betreff == null ? "" : Betreff );
        Set<Integer> visited = new HashSet<>();
        visited.add( Integer.valueOf( getId() ) );
        Integer parentID = ParentID;
        while( parentID != null && parentID.intValue() > 0 && visited.add( parentID ) )
        {
            CategoryVO parent = CategoryManager.getInstance().get( parentID.intValue() );
            if( parent == null )
            {
                break;
            }
            path.insert( 0, PATH_SEPARATOR ).insert( 0, parent.getDisplayValue() );
            parentID = parent.getParentCategoryID();
        }
        return path.toString();
    }
}
