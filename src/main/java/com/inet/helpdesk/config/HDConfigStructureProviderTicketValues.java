/*
 * Adds a ticket values group (only when no other provider has added it already), a categories
 * category with its icon, a title label and the category list property, and requires the template
 * definition permission. Validation covers two cases: the new category dialog refuses an empty
 * name or a path already in the allcats list, and the list refuses rows without a name. Saving the
 * Categories key turns the changed rows into CategoryVO objects through
 * CategoryListConfigProperty.convertToList and writes them through the CategoryManager singleton.
 * New rows are created parent first, stored rows are updated, and stored categories missing from
 * the list are marked deleted; any other key goes to the base class save.
 */
package com.inet.helpdesk.config;

import java.net.URL;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import com.inet.config.structure.ConfigStructure;
import com.inet.config.structure.model.ConfigCategory;
import com.inet.config.structure.model.ConfigConditionAction;
import com.inet.config.structure.model.ConfigGroup;
import com.inet.config.structure.model.ConfigProperty;
import com.inet.config.structure.model.ConfigPropertyGroup;
import com.inet.config.structure.model.ConfigValidationMsg;
import com.inet.config.structure.provider.AbstractStructureProvider;
import com.inet.config.structure.provider.ConfigStructureSettings;
import com.inet.config.structure.provider.ConfigValidator;
import com.inet.helpdesk.core.HDLogger;
import com.inet.helpdesk.core.data.ConnectionFactory;
import com.inet.helpdesk.core.permissions.HdPermissions;
import com.inet.helpdesk.core.ticketmanager.fields.category.CategoryManager;
import com.inet.helpdesk.core.ticketmanager.fields.category.CategoryVO;
import com.inet.http.ClientMessageException;
import com.inet.lib.json.Json;
import com.inet.permissions.Permission;

/**
 * Provides the categories of the ticket values: the list of the category paths
 * ({@link CategoryListConfigProperty}), the check of a new category and the saving of the changed
 * list.
 */
public class HDConfigStructureProviderTicketValues extends AbstractStructureProvider
{
    private static final String GROUP_TICKETVALUES         = "ticketvalues";

    private static final String CATEGORY_CATEGORIES        = "helpdesk.main.categories";

    private static final String PROP_GROUP_TITLE_LABEL     = "helpdesk.categories.title_label";

    private static final String PROP_GROUP_CATEGORIES      = "helpdesk.main.categories.main";

    /**
     * Serves as the translation key of the category name, the key of the saved list value, and the
     * field that list validation messages point at.
     */
    private static final String CATEGORIES                 = "Categories";

    /**
     * Category key under which the new category dialog is validated.
     */
    private static final String DIALOG_NEW_CATEGORY        = "category.new";

    /**
     * @param connectionFactory the database of the ticket values; the categories are read and
     *            written through the {@link CategoryManager}, which uses the registered one
     */
    public HDConfigStructureProviderTicketValues( ConnectionFactory connectionFactory )
    {
        // the category manager reaches the database itself
    }

    @Override
    public void addGroupsTo( @Nonnull Set<ConfigGroup> groups, boolean advanced, @Nonnull ConfigStructureSettings settings )
    {
        // Another provider may already have added a group with this key, so it is only added when
        // no group in the set has it.
        if( groups.stream().noneMatch( g -> g.getKey().equals( GROUP_TICKETVALUES ) ) )
        {
            groups.add( new ConfigGroup( 125, GROUP_TICKETVALUES, translate( settings, GROUP_TICKETVALUES ) ) );
        }
    }

    @Override
    public void addCategoriesTo( @Nonnull Set<ConfigCategory> categories, @Nonnull String groupKey, boolean advanced, @Nonnull ConfigStructureSettings settings )
    {
        if( GROUP_TICKETVALUES.equals( groupKey ) )
        {
            categories.add( new ConfigCategory( 130, CATEGORY_CATEGORIES, translate( settings, CATEGORIES ), "ticket.values.categories" ) );
        }
    }

    @Override
    @Nullable
    public URL getCategoryIcon( @Nonnull String categoryKey )
    {
        // Only the categories category has an icon, loaded from the class path; otherwise null,
        // and also null when the resource is not found.
        return CATEGORY_CATEGORIES.equals( categoryKey ) ? getClass().getResource( "/com/inet/helpdesk/images/config/categories_48.png" ) : null;
    }

    @Override
    public void addPropertyGroupsTo( @Nonnull Set<ConfigPropertyGroup> propertyGroups, @Nonnull String categoryKey, boolean advanced,
                                     @Nonnull ConfigStructureSettings settings )
    {
        if( CATEGORY_CATEGORIES.equals( categoryKey ) )
        {
            propertyGroups.add( new ConfigPropertyGroup( 121, PROP_GROUP_TITLE_LABEL ) );
            propertyGroups.add( new ConfigPropertyGroup( 123, PROP_GROUP_CATEGORIES ) );
        }
    }

    @Override
    public void addPropertiesTo( @Nonnull Set<ConfigProperty> properties, @Nonnull String propertyGroupKey, boolean advanced,
                                 @Nonnull ConfigStructureSettings settings )
    {
        switch( propertyGroupKey )
        {
            case PROP_GROUP_TITLE_LABEL:
                addTo( properties, "categories.title_label", "Label", settings );
                break;
            case PROP_GROUP_CATEGORIES:
                // The translator gets an array whose first element is the message key and whose
                // rest are its arguments, e.g. [key, a, b] becomes translate(settings, key, a, b);
                // the cast passes the copy as the varargs array.
                properties.add( new CategoryListConfigProperty( settings, keyAndArgs -> translate( settings, keyAndArgs[0],
                                                                                                   (Object[])Arrays.copyOfRange( keyAndArgs, 1, keyAndArgs.length ) ) ) );
                break;
            default:
                break;
        }
    }

    /**
     * The dialog of a new category needs a name whose path no other category has; in the list each
     * category needs a name.
     */
    @Override
    public void validate( @Nullable String categoryKey, @Nonnull ArrayList<ConfigValidationMsg> messages, @Nonnull ArrayList<ConfigConditionAction> conditions,
                          @Nonnull ConfigStructureSettings settings )
    {
        if( DIALOG_NEW_CATEGORY.equals( categoryKey ) )
        {
            // Adds a message when the name is empty; the duplicate check below is skipped for an
            // empty name as well.
            new ConfigValidator( messages, settings ).checkNotEmpty( "Betreff" );
            String name = settings.getValue( "Betreff" );
            // A JSON array of category paths, read from the settings and compared against the new
            // path.
            String allcats = settings.getValue( "allcats" );
            // The parent may come as a plain id or as a selection JSON object; key() reduces both
            // to the id, "0" for none.
            String parentPath = getParentPath( key( settings.getValue( "ParentID" ) ) );
            // The duplicate check needs a name, the path list and a known parent path; a parent
            // the manager does not hold gives null and skips it.
            if( name != null && !name.trim().isEmpty() && allcats != null && parentPath != null )
            {
                // A top category's path is just the trimmed name; otherwise the parent path, the
                // separator and the trimmed name are joined.
                String path = parentPath.isEmpty() ? name.trim() : parentPath + CategoryVO.PATH_SEPARATOR + name.trim();
                List<?> paths = new Json().fromJson( allcats, List.class );
                // Paths are compared ignoring case, so a name that differs from an existing path
                // only in case is refused too.
                if( paths != null && paths.stream().anyMatch( p -> path.equalsIgnoreCase( String.valueOf( p ) ) ) )
                {
                    messages.add( new ConfigValidationMsg( ConfigValidationMsg.Type.Invalid, translate( settings, "categoryAlreadyExists", path ), "Betreff" ) );
                }
            }
        }
        else if( CATEGORY_CATEGORIES.equals( categoryKey ) )
        {
            // Only the changed list is checked; without a change rows is null and no message is
            // added.
            List<Map<String, String>> rows = getRows( settings );
            // A row whose Betreff is missing, null or only whitespace adds one message, bound to
            // the whole list rather than to the row.
            if( rows != null && rows.stream().anyMatch( row -> row.get( "Betreff" ) == null || row.get( "Betreff" ).trim().isEmpty() ) )
            {
                messages.add( new ConfigValidationMsg( ConfigValidationMsg.Type.Invalid, translate( settings, "categoryNameEmpty" ), CATEGORIES ) );
            }
        }
    }

    /**
     * @param parentKey the id of the parent category, "0" or empty for a top category
     * @return the path of the parent, "" for a top category, null if the parent is not stored yet
     */
    private static String getParentPath( String parentKey )
    {
        // Null, empty and "0" all stand for a top category, whose parent path is empty.
        if( parentKey == null || parentKey.isEmpty() || "0".equals( parentKey ) )
        {
            return "";
        }
        // A parent the manager does not hold gives null, which makes validate skip the duplicate
        // check.
        CategoryVO parent = CategoryManager.getInstance().get( Integer.parseInt( parentKey ) );
        return parent == null ? null : parent.getPath();
    }

    /**
     * @return the permission to define the ticket templates and their values
     */
    @Nonnull
    @Override
    public Permission[] getRequiredPermissions()
    {
        return new Permission[] { HdPermissions.TEMPLATE_DEFINITION };
    }

    /**
     * Saves the changed category list: the new categories (negative ids) are created below their
     * parents, also below parents that are new themselves; the stored ones are changed (name,
     * resource, visibility for end users, sender address; not their parent); the stored ones the
     * list no longer holds are marked deleted. A row whose parent the list does not hold is refused.
     */
    @Override
    public ConfigStructure.SaveState save( String key, String value, @Nonnull ConfigStructureSettings settings )
    {
        // Only the Categories key is saved here; every other key takes the base class path.
        if( !CATEGORIES.equals( key ) )
        {
            return super.save( key, value, settings );
        }
        List<Map<String, String>> rows = getRows( settings );
        // With no changed list there is nothing to write, and SAVE is still returned.
        if( rows == null )
        {
            return ConfigStructure.SaveState.SAVE;
        }
        CategoryManager manager = CategoryManager.getInstance();
        List<HashMap<String, String>> pending = new ArrayList<>();
        Set<String> ids = new HashSet<>();
        for( Map<String, String> row : rows )
        {
            // Each row is copied so that its parent id can be rewritten later; ParentID and ResID
            // are reduced to plain keys, "0" for none.
            HashMap<String, String> entry = new HashMap<>( row );
            entry.put( "ParentID", key( row.get( "ParentID" ) ) );
            entry.put( "ResID", key( row.get( "ResID" ) ) );
            pending.add( entry );
            // Collects the id of every row so that each parent can be checked against the list.
            ids.add( String.valueOf( row.get( "id" ) ) );
        }
        for( HashMap<String, String> entry : pending )
        {
            // This check runs before any write: a parent other than "0" must be the id of a row in
            // the list, else the save fails with nothing written.
            if( !"0".equals( entry.get( "ParentID" ) ) && !ids.contains( entry.get( "ParentID" ) ) )
            {
                throw new ClientMessageException( translate( settings, "categoryParentMissing", entry.get( "Betreff" ) ) );
            }
        }
        // newIds maps the temporary id of a created row to the id of the created category; kept
        // collects the ids of all categories the list still holds.
        Map<String, Integer> newIds = new HashMap<>();
        Set<Integer> kept = new HashSet<>();
        try
        {
            // a row whose parent is new waits until the parent is created
            for( boolean progress = true; progress && !pending.isEmpty(); )
            {
                // A pass that creates or updates nothing ends the loop, so rows that only wait on
                // each other cannot loop forever.
                progress = false;
                for( int i = 0; i < pending.size(); i++ )
                {
                    HashMap<String, String> entry = pending.get( i );
                    String parent = entry.get( "ParentID" );
                    // A parent id starting with "-" belongs to a new row; e.g. a row with ParentID
                    // "-2" waits until the row with id "-2" is created, then its ParentID becomes
                    // that category's id.
                    if( parent.startsWith( "-" ) )
                    {
                        if( !newIds.containsKey( parent ) )
                        {
                            continue;
                        }
                        entry.put( "ParentID", String.valueOf( newIds.get( parent ) ) );
                    }
                    @SuppressWarnings( "unchecked" )
                    CategoryVO category = CategoryListConfigProperty.convertToList( new HashMap[] { entry } ).get( 0 );
                    CategoryVO stored = manager.get( category.getId() );
                    // A negative id, or an id the manager does not hold, creates a new category
                    // instead of updating one.
                    if( category.getId() < 0 || stored == null )
                    {
                        // The name is trimmed, and the sixth argument false leaves the category
                        // not deleted, unlike true in the deletion loop below.
                        CategoryVO created = new CategoryVO( -1, category.getDisplayValue().trim(), category.getParentCategoryID(), category.getResourceID(),
                                                             Boolean.valueOf( category.isHidden() ), false, category.getAbsender() );
                        manager.add( created );
                        // Keyed by the row's own id, so rows waiting on it as parent find it later
                        // in this pass or in the next one.
                        newIds.put( entry.get( "id" ), created.getId() );
                        kept.add( created.getId() );
                    }
                    else
                    {
                        // The stored parent is kept, so a changed parent in the row has no effect;
                        // name, resource, hidden flag and sender come from the row.
                        manager.update( new CategoryVO( stored.getId(), category.getDisplayValue().trim(), stored.getParentCategoryID(), category.getResourceID(),
                                                        Boolean.valueOf( category.isHidden() ), false, category.getAbsender() ) );
                        kept.add( stored.getId() );
                    }
                    // i-- keeps the index on the element that moves into the removed place.
                    pending.remove( i-- );
                    progress = true;
                }
            }
            // Rows still pending name a new parent that was never created, e.g. two new rows
            // naming each other; the message names the first of them.
            if( !pending.isEmpty() )
            {
                throw new ClientMessageException( translate( settings, "categoryParentMissing", pending.get( 0 ).get( "Betreff" ) ) );
            }
            // Every stored category the list does not hold, except id 0, is rewritten with its own
            // values and the deleted flag set, not removed.
            for( CategoryVO stored : manager.getAll( true ) )
            {
                if( stored.getId() != 0 && !kept.contains( stored.getId() ) )
                {
                    manager.update( new CategoryVO( stored.getId(), stored.getDisplayValue(), stored.getParentCategoryID(), stored.getResourceID(),
                                                    Boolean.valueOf( stored.isHidden() ), true, stored.getAbsender() ) );
                }
            }
        }
        catch( SQLException e )
        {
            // SQL errors from the manager are logged and reported with the translated DBError
            // message; a ClientMessageException thrown inside is not caught here and passes
            // through.
            HDLogger.error( e );
            throw new ClientMessageException( translate( settings, "DBError" ) );
        }
        return ConfigStructure.SaveState.SAVE;
    }

    @SuppressWarnings( "unchecked" )
    private static List<Map<String, String>> getRows( ConfigStructureSettings settings )
    {
        // The unchecked cast treats the changed value as a list of string maps; it is null when
        // the list was not changed.
        return settings.getChangedValue( CATEGORIES, List.class );
    }

    /**
     * @param value a key as it is, or a JSON object of a selection with its "key"
     * @return the key, "0" for none
     */
    private static String key( String value )
    {
        // A value starting with "{" is parsed as a JSON object and its "key" is taken, e.g.
        // {"key":"5"} gives "5"; a missing key becomes the text "null".
        if( value != null && value.startsWith( "{" ) )
        {
            value = String.valueOf( new Json().fromJson( value, Map.class ).get( "key" ) );
        }
        // Null, empty and whitespace-only values give "0"; other values are trimmed.
        return value == null || value.trim().isEmpty() ? "0" : value.trim();
    }
}
