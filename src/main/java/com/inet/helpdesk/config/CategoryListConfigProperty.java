/*
 * Builds the category table of a configuration page as a list of string maps, one per category,
 * each holding its path, nesting level, the resource and visibility it shows (its own or an
 * ancestor's) and a JSON list of every other path. getObjectListValue takes a submitted
 * "Categories" list when the settings have one, reordering it so parents precede children, and
 * otherwise loads every category from CategoryManager through convertToHashmap. The constructor
 * stores that value, then reads its paths back to build the single row action, whose new-row form
 * carries a fresh negative id. convertToList turns stored rows back into CategoryVO objects.
 */
package com.inet.helpdesk.config;

import com.inet.config.structure.model.BooleanConfigProperty;
import com.inet.config.structure.model.ConfigAction;
import com.inet.config.structure.model.ConfigCategory;
import com.inet.config.structure.model.ConfigCondition;
import com.inet.config.structure.model.ConfigConditionAction;
import com.inet.config.structure.model.ConfigProperty;
import com.inet.config.structure.model.ConfigPropertyGroup;
import com.inet.config.structure.model.ConfigRowAction;
import com.inet.config.structure.model.ItemListConfigProperty;
import com.inet.config.structure.model.LocalizedKey;
import com.inet.config.structure.provider.ConditionGenerator;
import com.inet.config.structure.provider.ConfigStructureSettings;
import com.inet.helpdesk.core.ticketmanager.fields.category.CategoryManager;
import com.inet.helpdesk.core.ticketmanager.fields.category.CategoryVO;
import com.inet.helpdesk.usersandgroups.HDUsersAndGroups;
import com.inet.id.GUID;
import com.inet.lib.json.Json;
import com.inet.usersandgroups.api.groups.UserGroupInfo;
import com.inet.usersandgroups.api.groups.UserGroupManager;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * An object list config property patched to allow visualizations as paths
 */
public class CategoryListConfigProperty extends ItemListConfigProperty
{
    /**
     * Resolves resource IDs to their fully qualified path names.
     */
    public interface PathNameResolver
    {
        /**
         * Returns the fully qualified path name for the given resource ID
         *
         * @param resourceId the resource id
         * @return the full path name
         */
        String getFullResourcePathName( int resourceId );
    }

    /**
     * default resource resolver using the group manager.
     */
    public static PathNameResolver RESOURCE_RESOLVER = resourceId -> {
        // Starts from the resource's own display name and walks up through UserGroupManager,
        // prepending each parent's display name with a slash until a group has no parent ID, e.g.
        // a resource "Support" whose parent "IT" has no parent gives "IT/Support". The field is
        // public, static and not final, so it can be reassigned, and getFullPathName uses whatever
        // value it holds at call time.
        UserGroupInfo group = HDUsersAndGroups.getResource( resourceId );
        String result = group.getDisplayName();
        GUID parentID = group.getParentID();
        while( parentID != null )
        {
            group = UserGroupManager.getInstance().getGroup( parentID );
            result = group.getDisplayName() + "/" + result;
            parentID = group.getParentID();
        }
        return result;
    };

    /**
     * Used by convertToHashmap to label resource keys with their full path.
     */
    private static String getFullPathName( int resID )
    {
        return RESOURCE_RESOLVER.getFullResourcePathName( resID );
    }

    /**
     * Creates a new object
     *
     * @param configStructureSettings from which settings the attributes were taken
     * @param translator              server wide translator
     */
    public CategoryListConfigProperty( ConfigStructureSettings configStructureSettings, Translator translator )
    {
        // The row actions start empty because the row action needs the set of paths, which can
        // only be read back through getValue after the superclass has stored the computed list;
        // they are replaced right below.
        super( 0, "Categories", "CATEGORIES",
               getObjectListValue( configStructureSettings, translator ),
               null, new ConfigRowAction[]{} );
        // get all path names for creating rowActions
        @SuppressWarnings( "unchecked" )
        List<Map<String, String>> values = (List<Map<String, String>>)getValue();
        // Every row map carries a "path" entry, set in both branches of getObjectListValue; this
        // set becomes the "allcats" default of a new row.
        Set<String> allPathNames = values.stream().map( map -> map.get( "path" ) ).collect( Collectors.toSet() );
        setRowActions( new ConfigRowAction[]{ getRowAction( configStructureSettings, translator, allPathNames )} );
        setReloadAfterRowDeletion( true );
    }

    /**
     * Builds the ObjectList for this properties value
     *
     * @param configStructureSettings the settings
     * @param translator              the translator
     * @return List of the objects
     */
    @SuppressWarnings( "unchecked" )
    static Object getObjectListValue( ConfigStructureSettings configStructureSettings, Translator translator )
    {
        // A non-null changed value is the list submitted from the UI; it is reworked in place, so
        // its maps gain the display, level and path keys. Without one, the stored categories are
        // loaded from CategoryManager below.
        List<Map<String, String>> catsNeu = (List<Map<String, String>>)configStructureSettings.getChangedValue( "Categories", List.class );
        if( catsNeu != null )
        {
            // map of id to entry values; parents are resolved from entries that were already inserted
            Map<String, Map<String, String>> tmp = new HashMap<>();
            entries:
            for( int i = 0; i < catsNeu.size(); i++ )
            {
                Map<String, String> elem = catsNeu.get( i );

                String id = elem.get( "id" );
                // The id must be an integer string, else NumberFormatException; the number is kept
                // for the duplicate-id loop below.
                Integer idAsInt = Integer.valueOf( id );
                String parentID = getParentId( elem );

                // we are building the path: e.g. parent\me
                String me = elem.get( "Betreff" );
                // ResID arrives either as a JSON object whose "key" holds the resource id, or as
                // the bare key.
                String visualizationKeyOrJSON = elem.get( "ResID" );
                String me_ResID;
                if( visualizationKeyOrJSON.startsWith( "{" ) )
                {
                    Map<String, String> map = new Json().fromJson( visualizationKeyOrJSON, Map.class );
                    me_ResID = map.get( "key" );
                }
                else
                {
                    me_ResID = visualizationKeyOrJSON;
                }
                // A key of "0" means no own resource: the row then shows an empty-label zero entry
                // until the ancestor walk finds a parent with a resource.
                boolean inheriting_ResID = "0".equals( me_ResID );
                elem.put( "inheritedResource", "" + inheriting_ResID );
                elem.put( "DisplayResID", inheriting_ResID ? "{\"key\":\"0\", \"label\":\"\"}" : visualizationKeyOrJSON );
                String visibility = elem.get( "UserInVis" );
                elem.put( "DisplayUserInVis", visibility );
                // Starts false and becomes true below when any ancestor has UserInVis "true".
                elem.put( "InheritUserInVis", "false" );

                int level = 0;

                // Walks from the direct parent up to the root, which has ParentID "0" or empty;
                // each step reads the already processed ancestor from tmp and adds one level, so a
                // top-level entry has level 0.
                while( !"0".equals( parentID ) && !"".equals( parentID ) )
                {
                    // parent was already inserted
                    Map<String, String> parent = tmp.get( parentID );
                    // else we move this entry after the parent
                    if( parent == null )
                    {
                        // If the parent sits later in the list, the entry is removed and inserted
                        // at j; removal shifts the parent to j - 1, so the entry lands right after
                        // it, and i-- makes the next pass handle the element that moved into slot
                        // i. Example: [child, x, parent] at i = 0 becomes [x, parent, child] and x
                        // is processed next. If the parent lies earlier or is absent, the entry is
                        // left out of the result.
                        loop:
                        for( int j = 0; j < catsNeu.size(); j++ )
                        {
                            Map<String, String> mNext = catsNeu.get( j );
                            String idAsStr = mNext.get( "id" );
                            if( parentID.equals( idAsStr ) )
                            {
                                if( j > i )
                                {
                                    catsNeu.remove( i );
                                    catsNeu.add( j, elem );
                                    i--;
                                }
                                break loop;
                            }
                        }
                        // the entry is not inserted now; if it was moved, it is handled again later
                        continue entries;
                    }
                    else
                    {
                        // Each step prepends one ancestor's own Betreff, so the full path is built
                        // up over the walk rather than read from the parent's path.
                        me = parent.get( "Betreff" ) + "\\" + me;// e.g. hardware+pc+notebook => hardware\pc\notebook
                        String parent_ResID = parent.get( "ResID" );
                        String parent_ResIDKey = parent_ResID;
                        if( parent_ResID.startsWith( "{" ) )
                        {
                            Map<String, String> map = new Json().fromJson( parent_ResID, Map.class );
                            parent_ResIDKey = map.get( "key" );
                        }
                        // Only the nearest ancestor with a non-zero own ResID supplies
                        // DisplayResID; clearing inheriting_ResID keeps farther ancestors from
                        // overriding it. The ancestor's raw ResID is used, not its DisplayResID.
                        if( inheriting_ResID && !"0".equals( parent_ResIDKey ) )
                        {
                            elem.put( "DisplayResID", parent_ResID );
                            inheriting_ResID = false;
                        }
                        String visibilityParent = parent.get( "UserInVis" );
                        // An entry not marked itself but below a marked ancestor shows "true" in
                        // DisplayUserInVis; its own UserInVis stays as submitted.
                        if( "false".equals( visibility ) && "true".equals( visibilityParent ) )
                        {
                            elem.put( "DisplayUserInVis", visibilityParent );
                        }
                        if( "true".equals( visibilityParent ) )
                        {
                            elem.put( "InheritUserInVis", "true" );
                        }

                        parentID = getParentId( parent );
                        level++;
                    }
                }
                // fix duplicate id´s if such were in new categories
                // as each item has a unique path a duplicate ID can occur when a new item has an unknown ID set, so we are not allowed
                // to add the map yet, but have to make sure, we are not using a currently present ID
                while( tmp.containsKey( id ) )
                {
                    // Example: if "-1" is already in tmp, a new entry with id "-1" becomes "-2",
                    // or lower until the id is unused among the entries inserted so far.
                    idAsInt--;
                    id = "" + idAsInt;
                }
                elem.put( "id", id );
                elem.put( "level", level + "" );
                elem.put( "path", me );
                // Entries are keyed by their final id, which is how later children find this entry
                // as their parent.
                tmp.put( id, elem );
            }
            // Each row gets as "allcats" a JSON list of every other path, its own removed.
            Set<String> allPathNames = tmp.values().stream().map( map -> map.get( "path" ) ).collect( Collectors.toSet() );
            tmp.values().forEach( map -> {
                List<String> allPaths = new ArrayList<>( allPathNames );
                allPaths.remove( map.get( "path" ) );
                String json = new Json().toJson( allPaths );
                map.put( "allcats", json );
            } );
            // Turning each backslash into a newline makes the separator sort below every printable
            // character, so children follow their parent directly: "hw\pc" comes before
            // "hw-tools", whereas in the raw strings '\' (92) after '-' (45) would put "hw-tools"
            // between "hw" and "hw\pc". Case is ignored.
            return tmp.values().stream().sorted( ( p1, p2 ) -> {
                String name1 = p1.get( "path" );
                String name2 = p2.get( "path" );
                name1 = name1.replace( '\\', '\n' );
                name2 = name2.replace( '\\', '\n' );
                return name1.compareToIgnoreCase( name2 );
            } ).collect( Collectors.toList() );
        }
        // Map of category id to path; id 0 is dropped here and skipped in the loop below, so it is
        // never listed.
        Map<Integer, String> allPathNames = CategoryManager.getInstance().getAllPathNames( true );
        allPathNames.remove( 0 );
        List<Integer> sortedKeys = getSortedIds( allPathNames );

        List<CategoryVO> categoryList = CategoryManager.getInstance().getAll( true );
        CategoryList idMap = new CategoryList();
        idMap.addAll( categoryList );

        // Lookup by id for the ancestor walk in convertToHashmap.
        Map<Integer, CategoryVO> idToCategory = new HashMap<>();
        idMap.forEach( vo -> idToCategory.put( vo.getId(), vo ) );

        Map<String, Map<String, String>> stringMapMap = new HashMap<>();
        for( CategoryVO categoryVO : idMap )
        {
            if( categoryVO.getId() == 0 )
            {
                continue;
            }
            String allCategoriesAsJSON =
                new Json().toJson( allPathNames.values().stream()
                                               .filter( path -> !path.equals( categoryVO.getPath() ) )
                                               .collect( Collectors.toCollection( HashSet::new ) ) );
            // Rows loaded here are marked as not newly created, which by the row-action rules
            // keeps their ParentID disabled.
            HashMap<String, String> values = convertToHashmap( idToCategory, categoryVO, translator );
            values.put( "isNewlyCreated", "false" );
            values.put( "path", categoryVO.getPath() );
            values.put( "allcats", allCategoriesAsJSON );
            stringMapMap.put( "" + values.get( "id" ), values );
        }
        // Rows are emitted in the path order from getSortedIds; stringMapMap is keyed by the id as
        // a string.
        return sortedKeys.stream().map( i -> stringMapMap.get( "" + i ) ).collect( Collectors.toList() );
    }

    @SuppressWarnings( "unchecked" )
    private static String getParentId( Map<String, String> map )
    {
        // ParentID must be present; it is either a JSON object with the id under "key", as
        // convertToHashmap writes it, or a bare id string.
        String parentID = map.get( "ParentID" );
        if( parentID.startsWith( "{" ) )
        {
            Map<String, String> objMap = new Json().fromJson( parentID, Map.class );
            parentID = objMap.get( "key" );
        }
        return parentID;
    }

    /**
     * Orders the ids by path with the same comparison as the submitted branch: backslash as
     * newline, case ignored.
     */
    static List<Integer> getSortedIds( Map<Integer, String> allPathNames )
    {
        return allPathNames.entrySet().stream()
                           .sorted( ( p1, p2 ) -> {
                               String name1 = p1.getValue();
                               String name2 = p2.getValue();
                               name1 = name1.replace( '\\', '\n' );
                               name2 = name2.replace( '\\', '\n' );
                               return name1.compareToIgnoreCase( name2 );
                           } )
                           .map( Map.Entry::getKey ).collect( Collectors.toList() );
    }

    private static HashMap<String, String> convertToHashmap( Map<Integer, CategoryVO> idMap, CategoryVO entry, Translator translator )
    {
        // ParentID and ResID are stored as JSON LocalizedKey objects pairing the id with a label;
        // a missing parent or resource id counts as 0.
        HashMap<String, String> values = new HashMap<>();
        values.put( "id", "" + entry.getId() );
        values.put( "Betreff", entry.getDisplayValue() );
        values.put( "absender", entry.getAbsender() == null ? "" : entry.getAbsender() );
        int parentID = Objects.requireNonNullElse( entry.getParentCategoryID(), 0 );
        if( parentID == 0 )
        {
            values.put( "ParentID", new Json().toJson( new LocalizedKey( "0", "" ) ) );
        }
        else
        {
            values.put( "ParentID", new Json().toJson( new LocalizedKey( "" + parentID, CategoryManager.getInstance().get( parentID ).getDisplayValue() ) ) );
        }

        int resID = Objects.requireNonNullElse( entry.getResourceID(), 0 );
        if( resID == 0 )
        {
            // check whether any known ancestor has a resource set
            boolean allParentsAreNull = true;
            // Walks the ancestors found in idMap, stopping at the root or at an id not in the map.
            // If any ancestor seen has a resource, the label tells the user the value is
            // inherited; otherwise it stays empty.
            while( parentID != 0 )
            {
                CategoryVO parent = idMap.get( parentID );
                if( parent == null )
                {
                    break;
                }
                allParentsAreNull = allParentsAreNull && Objects.requireNonNullElse( parent.getResourceID(), 0 ) == 0;
                parentID = Objects.requireNonNullElse( parent.getParentCategoryID(), 0 );
            }
            if( allParentsAreNull )
            {
                values.put( "ResID", new Json().toJson( new LocalizedKey( "0", "" ) ) );
            }
            else
            {
                values.put( "ResID", new Json().toJson( new LocalizedKey( "0", translator.translate( "category.inheritFromParent" ) ) ) );
            }
        }
        else
        {
            values.put( "ResID", new Json().toJson( new LocalizedKey( "" + resID, getFullPathName( resID ) ) ) );
        }
        // Display values start as the entry's own values and are overwritten by the walk below.
        values.put( "DisplayResID", values.get( "ResID" ) );
        values.put( "DisplayUserInVis", values.get( "UserInVis" ) );
        values.put( "InheritUserInVis", "false" );
        values.put( "inheritedResource", "" + ( resID == 0 ) );
        // Second walk, through CategoryManager: counts the level, ORs the hidden flags of the
        // entry and every ancestor, sets InheritUserInVis when any ancestor is hidden and, if the
        // entry has no resource, shows the nearest ancestor's. Example: an entry without resource
        // under B (resource 4) under A (resource 9) gets level 2 and a DisplayResID for 4.
        int parent = Objects.requireNonNullElse( entry.getParentCategoryID(), 0 );
        int level = 0;
        boolean hiddenInPath = entry.isHidden();
        while( parent != 0 )
        {
            CategoryVO categoryVO = CategoryManager.getInstance().get( parent );
            parent = Objects.requireNonNullElse( categoryVO.getParentCategoryID(), 0 );
            if( categoryVO.isHidden() )
            {
                values.put( "InheritUserInVis", "true" );
            }
            hiddenInPath = hiddenInPath || categoryVO.isHidden();
            if( resID == 0 )
            {
                resID = Objects.requireNonNullElse( categoryVO.getResourceID(), 0 );
                if( resID != 0 )
                {
                    values.put( "DisplayResID", new Json().toJson( new LocalizedKey( "" + resID, getFullPathName( resID ) ) ) );
                }
            }
            level++;
        }
        values.put( "level", "" + level );
        // UserInVis holds only the entry's own flag; DisplayUserInVis holds the flag combined over
        // the whole path.
        values.put( "UserInVis", "" + entry.isHidden() );
        values.put( "DisplayUserInVis", "" + hiddenInPath );
        return values;
    }

    /**
     * @param result the stored list of properties
     * @return the categories this properties contains
     */
    public static CategoryList convertToList( HashMap<String, String>[] result )
    {
        // Rows are converted one by one, keeping their order.
        CategoryList map = new CategoryList();
        for( HashMap<String, String> stringStringHashMap : result )
        {
            CategoryVO c = convertToEntry( stringStringHashMap );
            map.add( c );
        }
        return map;
    }

    private static CategoryVO convertToEntry( HashMap<String, String> map )
    {
        // A row without id becomes -1.
        String sId =  map.get( "id" );
        if( sId == null )
        {
            sId = "-1";
        }
        int id = Integer.valueOf( sId );

        String betreff = map.get( "Betreff" );
        String absender = map.get( "absender" );
        // ParentID and ResID must hold bare integer strings here; Integer.valueOf throws
        // NumberFormatException on anything else. An absent or empty ParentID gives a null parent,
        // an absent or empty ResID gives 0.
        String sParent = map.get( "ParentID" );
        Integer parent = null;
        if( sParent != null && !sParent.isEmpty() )
        {
            parent = Integer.valueOf( sParent );
        }
        String sResID = map.get( "ResID" );
        if( sResID == null || sResID.isEmpty() )
        {
            sResID = "0";
        }
        Integer resId = Integer.valueOf( sResID );
        // Boolean.valueOf yields true only for "true" ignoring case; a missing value gives false.
        Boolean invisible = Boolean.valueOf( map.get( "UserInVis" ) );
        return new CategoryVO( id, betreff, parent, resId, invisible, false, absender );
    }

    @SuppressWarnings( "unchecked" )
    private static ConfigRowAction getRowAction( ConfigStructureSettings configStructureSettings, Translator translator, Set<String> allCategoriesAsJSON )
    {
        int defaultIdForNew = -1;
        // Read again here so that a new row gets an id below every submitted one.
        List<Map<String, String>> catsNeu = (List<Map<String, String>>)configStructureSettings.getChangedValue( "Categories", List.class );
        if( catsNeu != null )
        {
            // New rows get an id one below the smaller of zero and the smallest submitted id, e.g.
            // ids 5, -1 and -3 give -4. With no submitted list, or an empty one, the default is -1.
            defaultIdForNew = Math.min( catsNeu.stream().map( elem -> Integer.valueOf( elem.get( "id" ) ) ).min( Comparator.naturalOrder() ).orElse( 0 ), 0 ) - 1;
        }

        // The action opens a one-group form for a new category; its fields and defaults are added
        // below.
        ConfigAction action = new ConfigAction( "category.new", translator.translate( "AddCategory" ) );
        ConfigCategory category = new ConfigCategory( 0, "category.new", translator.translate( "Category" ), "ticket.values.categories" );
        ArrayList<ConfigPropertyGroup> propertyGroups = new ArrayList<>();
        propertyGroups.add( new ConfigPropertyGroup( 0, "category.new.group", "" ) );
        HashMap<String, List<ConfigProperty>> properties = new HashMap<>();
        List<ConfigProperty> con_tmp = new ArrayList<>();
        properties.put( "category.new.group", con_tmp );

        // rules for the category properties
        ArrayList<ConfigConditionAction> rules = new ArrayList<>();
        ConditionGenerator generator = new ConditionGenerator();
        // do not change parent categories on already saved categories
        rules.add( generator.enableActionFor( generator.createCondition().property( "isNewlyCreated" ).equals().value( "true" ), "ParentID" ) );
        // show UserInVis if no inheritance
        rules.add( generator.visibleActionFor( generator.createCondition().property( "InheritUserInVis" ).equals().value( "false" ), "UserInVis" ) );
        // show DisplayUserInVis if inheritance
        rules.add( generator.visibleActionFor( generator.createCondition().property( "InheritUserInVis" ).equals().value( "true" ), "DisplayUserInVis" ) );

        // always disable DisplayUserInVis as it is only a displaying possibility
        rules.add( generator.enableActionFor( ConfigCondition.FALSE, "DisplayUserInVis" ) );

        // properties already holds con_tmp, so fields added after this point end up in that map.
        ConfigRowAction retval = new ConfigRowAction( action, null, category, propertyGroups, properties, rules );

        con_tmp.add( propWith( "SimpleText", translator.translate( "Betreff" ), "Betreff", "" ) );
        // Defaults of "0" mean no parent and no own resource, matching the "0" handling in
        // getObjectListValue.
        con_tmp.add( propWith( "SelectFiltered", translator.translate( "ParentID" ), "ParentID", "0" ) );
        con_tmp.add( propWith( "SelectFiltered", translator.translate( "ResID" ), "ResID", "0" ) );
        con_tmp.add( propWith( "SimpleText", translator.translate( "absender" ), "absender", "" ) );
        con_tmp.add( new BooleanConfigProperty( 0, "UserInVis", "Boolean", translator.translate( "UserInVis" ), null, null, "false" ) );
        con_tmp.add( new BooleanConfigProperty( 0, "DisplayUserInVis", "Boolean", translator.translate( "UserInVisBecauseParent" ), null, null, "false" ) );

        // default hidden properties so the UI knows how to behave
        con_tmp.add( propWith( "Hidden", "id", "id", "" + defaultIdForNew ) );
        con_tmp.add( propWith( "Hidden", "isNewlyCreated", "isNewlyCreated", "true" ) );
        con_tmp.add( propWith( "Hidden", "InheritUserInVis", "InheritUserInVis", "false" ) );
        // A new row lists every existing path as its "allcats", none removed since it has no path
        // yet.
        con_tmp.add( propWith( "Hidden", "allcats", "allcats", new Json().toJson( allCategoriesAsJSON ) ) );
        con_tmp.add( propWith( "Hidden", "path", "path", configStructureSettings.getValue( "path" ) ) );
        return retval;
    }

    /**
     * Shortcut without a placeholder.
     */
    private static ConfigProperty propWith( String type, String label, String key, String defaultValue )
    {
        return propWith( type, label, key, defaultValue, null );
    }

    private static ConfigProperty propWith( String type, String label, String key, String defaultValue, String placeholder )
    {
        return new ConfigProperty( 0, key, type, label, defaultValue, null, placeholder );
    }

}
