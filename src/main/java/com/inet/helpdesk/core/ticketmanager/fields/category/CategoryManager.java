package com.inet.helpdesk.core.ticketmanager.fields.category;

import com.inet.helpdesk.core.data.ServerDataException;
import com.inet.helpdesk.core.ticketmanager.fields.GenericFieldsManager;

import java.net.URL;
import java.sql.SQLException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The categories of tickets, stored in tblBetreff. A category is named by its path, the names from
 * the top category down separated by {@link CategoryVO#PATH_SEPARATOR}.
 */
public class CategoryManager extends GenericFieldsManager<CategoryVO>
{
    private static final CategoryManager MANAGER = new CategoryManager();

    private CategoryManager()
    {
        super( CategoryVO.class, "tblBetreff" );
    }

    /**
     * @return the instance
     */
    public static CategoryManager getInstance()
    {
        return MANAGER;
    }

    /**
     * Categories have no icons of their own.
     */
    @Override
    public URL getIcon( int id, int size )
    {
        return null;
    }

    /**
     * @param onlyActiveEntries whether deleted categories are left out
     * @return a new map of the ids to the paths, in the order of the ids
     */
    public Map<Integer, String> getAllPathNames( boolean onlyActiveEntries )
    {
        Map<Integer, String> paths = new LinkedHashMap<>();
        for( CategoryVO category : getAll( onlyActiveEntries ) )
        {
            paths.put( Integer.valueOf( category.getId() ), category.getPath() );
        }
        return paths;
    }

    /**
     * @param categoryId the id of a category, null for none
     * @return the path of the category, "" for null
     * @throws ServerDataException if there is no category with the id
     */
    public String findCategoryPathOrThrow( Integer categoryId ) throws ServerDataException
    {
        if( categoryId == null )
        {
            return "";
        }
        CategoryVO category = get( categoryId.intValue() );
        if( category == null )
        {
            throw new ServerDataException( "There is no category with the id " + categoryId );
        }
        return category.getPath();
    }

    /**
     * Finds a category by its path, ignoring case, and creates the missing categories of the path.
     *
     * @param path the path
     * @return the id of the category, null for an empty path
     * @throws SQLException if a category can not be created
     */
    public Integer findOrCreateCategory( String path ) throws SQLException
    {
        return findOrCreateCategory( path, true );
    }

    /**
     * Finds a category by its path and creates the missing categories of the path. Deleted
     * categories are not found; names are trimmed and empty names between separators skipped.
     *
     * @param path the path
     * @param ignoreCase whether the names are compared without case
     * @return the id of the category, null for an empty path
     * @throws SQLException if a category can not be created
     */
    public synchronized Integer findOrCreateCategory( String path, boolean ignoreCase ) throws SQLException
    {
        if( path == null )
        {
            return null;
        }
        Integer parentId = null;
        for( String part : path.split( "\\\\" ) )
        {
            String name = part.trim();
            if( name.isEmpty() )
            {
                continue;
            }
            CategoryVO found = null;
            for( CategoryVO category : getAll( true ) )
            {
                Integer parent = category.getParentCategoryID();
                boolean sameParent = parentId == null ? parent == null || parent.intValue() <= 0 : parentId.equals( parent );
                String categoryName = category.getDisplayValue();
                if( sameParent && categoryName != null && ( ignoreCase ? categoryName.equalsIgnoreCase( name ) : categoryName.equals( name ) ) )
                {
                    found = category;
                    break;
                }
            }
            if( found == null )
            {
                found = new CategoryVO( -1, name, parentId, Integer.valueOf( 0 ), Boolean.FALSE, false, null );
                add( found );
            }
            parentId = Integer.valueOf( found.getId() );
        }
        return parentId;
    }
}
