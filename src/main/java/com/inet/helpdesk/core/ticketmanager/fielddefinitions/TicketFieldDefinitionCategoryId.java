/*
 * Defines the category ticket field: its column icon, its display text and sorting by category
 * path, grouping by category id, and an edit definition for choosing a category in a select box.
 * The edit definition decides availability by user role, writes the chosen option back into the
 * ticket data, fills the current value as a JSON select option, and serves options in pages.
 * Options come from CategoryManager sorted by path; for non-supporters, hidden categories are
 * removed together with their descendants. When a search is active, the ancestors of each match
 * are inserted before it so the tree stays readable.
 */
package com.inet.helpdesk.core.ticketmanager.fielddefinitions;

import com.inet.field.SelectOption;
import com.inet.field.SelectOptionResult;
import com.inet.helpdesk.core.ticketmanager.TicketManager;
import com.inet.helpdesk.core.ticketmanager.fields.MandatoryFieldVO;
import com.inet.helpdesk.core.ticketmanager.fields.MandatoryFieldsManager;
import com.inet.helpdesk.core.ticketmanager.fields.action.ActionManager;
import com.inet.helpdesk.core.ticketmanager.fields.action.ActionVO;
import com.inet.helpdesk.core.ticketmanager.fields.category.CategoryManager;
import com.inet.helpdesk.core.ticketmanager.fields.category.CategoryVO;
import com.inet.helpdesk.core.ticketmanager.model.MutableTicketData;
import com.inet.helpdesk.core.ticketmanager.model.TicketVO;
import com.inet.helpdesk.core.ticketmanager.model.Tickets;
import com.inet.helpdesk.core.ticketmanager.ui.model.ByIDSortGroupInformation;
import com.inet.helpdesk.core.ticketmanager.ui.model.FieldEditDefinition;
import com.inet.helpdesk.core.ticketmanager.ui.model.SelectEditDefinition;
import com.inet.helpdesk.core.ticketmanager.ui.model.SortGroup;
import com.inet.helpdesk.core.ticketmanager.ui.model.SortGroupInformation;
import com.inet.helpdesk.usersandgroups.HDUsersAndGroups;
import com.inet.id.GUID;
import com.inet.lib.json.Json;
import com.inet.lib.util.StringFunctions;
import com.inet.plugin.ServerPluginManager;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserManager;

import java.net.URL;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

/**
 * Definition of the ticket field category
 */
public class TicketFieldDefinitionCategoryId extends AbstractTicketFieldDefinitionWithGenericFieldsManager
{

    /**
     * @param prio the prio
     */
    public TicketFieldDefinitionCategoryId( int prio )
    {
        super( Tickets.FIELD_CATEGORY_ID, CategoryManager.getInstance(), prio );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public URL getColumnIcon( Integer iconSize )
    {
        // Up to 16 pixels gives the base image, 17 to 32 the @2x image, and anything larger the
        // @3x image.
        if( iconSize <= 16 )
        {
            return getClass().getResource( "/com/inet/helpdesk/images/ticketfield/kategorie_16.png" );
        }
        else if( iconSize <= 32 )
        {
            return getClass().getResource( "/com/inet/helpdesk/images/ticketfield/kategorie_16@2x.png" );
        }
        else
        {
            return getClass().getResource( "/com/inet/helpdesk/images/ticketfield/kategorie_16@3x.png" );
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public FieldEditDefinition getEditDefinition()
    {
        return new SelectEditDefinition()
        {

            @Override
            public boolean isAvailable( List<TicketVO> tickets )
            {
                UserAccount currentUser = UserManager.getInstance().getCurrentUserAccount();
                // Non-supporters are judged only by the mandatory field settings, and supporters
                // only by the action check on each ticket.
                if( !HDUsersAndGroups.isSupporter( currentUser ) )
                {
                    // users can't change category if the field is hidden
                    MandatoryFieldsManager mandatoryFieldsManager = ServerPluginManager.getInstance()
                            .getSingleInstance( MandatoryFieldsManager.class );
                    List<MandatoryFieldVO> mandatorySettings = mandatoryFieldsManager.getMandatoryFieldSettings();
                    MandatoryFieldVO<?> mandatorySetting = mandatorySettings.stream()
                            .filter( a -> a.getTicketField().equals( Tickets.FIELD_CATEGORY_ID ) )
                            .findFirst()
                            .orElse( null );
                    // A missing setting for the category field counts as unavailable, the same as
                    // a user setting of HIDDEN.
                    if( mandatorySetting != null && mandatorySetting.getUserMandatorySetting() != MandatoryFieldVO.MandatoryType.HIDDEN )
                    {
                        return true;
                    }
                    return false;
                }
                else
                {
                    // A null ticket list skips the check and an empty list passes it, so both
                    // leave the field available. A single ticket whose action check returns
                    // non-null makes the field unavailable for the whole selection.
                    if( tickets != null )
                    {
                        ActionVO action = ActionManager.getInstance().get( -26 );
                        for( TicketVO ticket : tickets )
                        {
                            if( TicketManager.getTicketActionChecker().checkAction( action, ticket,
                                    TicketManager.getTicketPermissionChecker().getTicketPermissionInfo( ticket ) )
                                    != null )
                            {
                                // in case of one ticket the user has no rights the edit definition is not visible
                                return false;
                            }
                        }
                    }
                    return true;
                }
            }

            @Override
            public void updateTicketData( MutableTicketData ticketData, Map<String, String> values )
            {
                String stringvalue = values.get( getFieldKey() );
                if( !StringFunctions.isEmpty( stringvalue ) )
                {
                    // The field is cleared before parsing, so a submitted option with an empty
                    // value or the value "0" leaves the ticket with no category. Only a missing or
                    // empty entry for the key leaves the field untouched.
                    ticketData.put( Tickets.FIELD_CATEGORY_ID, null );
                    SelectOption<String> selectOption = new Json().fromJson( stringvalue, SelectOption.class );
                    String value = selectOption.getValue();
                    if( !StringFunctions.isEmpty( value ) )
                    {
                        // A value that is not a decimal integer makes Integer.valueOf throw
                        // NumberFormatException.
                        Integer id = Integer.valueOf( value );
                        if( id != null && id != 0 )
                        {
                            ticketData.put( Tickets.FIELD_CATEGORY_ID, id );
                        }
                    }
                }
            }

            @Override
            public void updateCurrentValue( TicketVO ticketVO, GUID ownerId, Map<String, String> values )
            {
                Integer id = null;
                if( ticketVO != null )
                {
                    id = ticketVO.getCategoryID();
                }
                // This is the default sent to the client when there is no ticket, no category id,
                // or an id CategoryManager no longer knows: a null value with an empty label.
                SelectOption<String> option = new SelectOption<>( null, "" );
                if( id != null )
                {
                    CategoryVO category = CategoryManager.getInstance().get( id );
                    if( category != null )
                    {
                        option = new SelectOption<>( String.valueOf( id ), category.getDisplayValue(),
                                String.valueOf( category.getId() ) );
                    }
                }
                values.put( getFieldKey(), new Json().toJson( option ) );
            }

            @Override
            public String getFieldKey()
            {
                return TicketFieldDefinitionCategoryId.this.getKey();
            }

            @Override
            public String getDisplayName()
            {
                return TicketFieldDefinitionCategoryId.this.getDisplayName();
            }

            @Override
            public SelectOptionResult<String> getSelectOptions( List<TicketVO> tickets, String searchTerm,
                    int chunkSize, int currentSize )
            {
                // Supporters see every category; for everyone else, hidden categories are filtered
                // out in the loop below.
                UserAccount currentUser = UserManager.getInstance().getCurrentUserAccount();
                boolean isSupporter = HDUsersAndGroups.isSupporter( currentUser );

                ArrayList<SelectOption<String>> returnList = new ArrayList<>();
                Comparator<CategoryVO> comparator = new Comparator<CategoryVO>()
                {
                    @Override
                    public int compare( CategoryVO c1, CategoryVO c2 )
                    {
                        // The separator sorts before every other character, so a category's
                        // descendants come right after it, before its siblings such as "A B".
                        return c1.getPath().replace( '\\', '\0' ).compareToIgnoreCase( c2.getPath().replace( '\\', '\0' ) );
                    }
                };
                searchTerm = searchTerm != null ? searchTerm : "";
                CategoryManager categoryManager = CategoryManager.getInstance();
                // Sorting with the path comparator above puts each category directly before its
                // descendants, which the hidden-prefix filtering in the loop relies on.
                List<CategoryVO> allCategories = categoryManager.getAll( true );
                allCategories.sort( comparator ); // sort by path
                // Holds the path of the most recent hidden category seen by a non-supporter, so
                // that later paths below it can be skipped as descendants.
                String avoidPrefix = null;
                for( CategoryVO category : allCategories )
                {
                    if( !isSupporter )
                    {
                        if( category.isHidden() )
                        {
                            // A hidden category is always skipped, and it becomes the new prefix
                            // unless it already lies under the current one. For example, with
                            // hidden "A", the paths "A\B" and "A\B\C" are skipped but "AB" is not,
                            // because the test appends the separator before startsWith.
                            if( avoidPrefix == null )
                            {
                                avoidPrefix = category.getPath();
                                continue;
                            }
                            else if( category.getPath().startsWith( avoidPrefix + "\\" ) )
                            {
                                continue;
                            }
                            else
                            {
                                avoidPrefix = category.getPath();
                                continue;
                            }
                        }
                        else
                        {
                            // A visible category below the last hidden one is skipped too. A
                            // visible category outside it is kept and leaves the prefix unchanged.
                            if( avoidPrefix == null )
                            {
                                avoidPrefix = null;
                            }
                            else if( category.getPath().startsWith( avoidPrefix + "\\" ) )
                            {
                                continue;
                            }
                        }
                    }

                    // we search by path, not by name
                    if( category.getPath().toLowerCase().contains( searchTerm.toLowerCase() ) )
                    {
                        // The level counts ancestors: a top category is 0, and for the path
                        // "A\B\C" the category C gets 2 through two recursive steps in getLevel.
                        int level = getLevel( categoryManager, category, 0 );
                        // required top nodes is 0, level does not work since the first child of the first level has
                        // already level 1 and not 0
                        if( !StringFunctions.isEmpty( searchTerm ) && level > 0 )
                        {
                            addParents( categoryManager, category, returnList, level );
                        }
                        // A category with id 0 is offered with null in place of its id string.
                        returnList.add( new SelectOption<>( category.getId() == 0
                                ? null
                                : String.valueOf( category.getId() ), category.getDisplayValue(),
                                category.getId() == 0 ? null
                                        : String.valueOf( category.getId() ), level ) );
                    }
                }

                // no more search then we are done
                if( returnList.size() < currentSize )
                {
                    // A start position past the end of the list reports a total of 0 and an empty
                    // page, not the real count.
                    return new SelectOptionResult<>( 0, new ArrayList<>() );
                }
                else
                {
                    // Returns one page that starts at currentSize and holds at most chunkSize
                    // entries, plus the full count. For example, 25 matches with currentSize 20
                    // and chunkSize 10 give entries 20 to 24 and a total of 25. When currentSize
                    // equals the count, the page is empty but the total is still reported; the
                    // page is a subList view of returnList.
                    List<SelectOption<String>> subList = returnList.subList( currentSize,
                            Math.min( returnList.size(), currentSize + chunkSize ) );
                    return new SelectOptionResult<>( returnList.size(), subList );
                }
            }

            /**
             * Adds the parent categories of the given category to the list, if not already contained
             */
            private void addParents( CategoryManager categoryManager, CategoryVO category,
                    ArrayList<SelectOption<String>> returnList, int level )
            {
                Integer parent = category.getParentCategoryID();
                // The recursion climbs to the root before adding anything, so ancestors are
                // appended root first and directly before the match that triggered the call.
                if( parent != null && parent > 0 )
                {
                    CategoryVO parentCategory = categoryManager.get( parent );
                    // reduce level since we are one level up
                    addParents( categoryManager, parentCategory, returnList, level - 1 );

                    SelectOption<String> newEntry = new SelectOption<>( String.valueOf( parentCategory.getId() ),
                            parentCategory.getDisplayValue(), String.valueOf( parentCategory.getId() ), level - 1 );

                    // Entries are deduplicated by value, so two matches that share an ancestor
                    // list it only once; each ancestor gets a level one less than its child's.
                    if( !returnList.stream().anyMatch( a -> newEntry.getValue().equals( a.getValue() ) ) )
                    {
                        returnList.add( newEntry );
                    }
                }

            }

            /**
             * Counts the level for the {@link CategoryVO}
             */
            private int getLevel( CategoryManager categoryManager, CategoryVO category, int level )
            {
                Integer parent = category.getParentCategoryID();
                // Each step up adds one to the level; a parent id that is null or not above zero
                // marks the top node.
                if( parent != null && parent > 0 )
                {
                    int parentLevel = getLevel( categoryManager, categoryManager.get( parent ), level + 1 );
                    return parentLevel;
                }
                return level; // we are the top node
            }

        };
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getDisplayValue( TicketVO ticket )
    {
        Integer categoryID = ticket.getCategoryID();
        if( categoryID != null )
        {
            CategoryVO category = CategoryManager.getInstance().get( categoryID );
            if( category != null )
            {
                // Path separators become " \ ", so "Hardware\Printer" displays as "Hardware \
                // Printer". A missing or unknown category, or an empty path, yields null.
                String returnValue = category.getPath();
                if( !StringFunctions.isEmpty( returnValue ) )
                {
                    returnValue = returnValue.replace( "\\", " \\ " );
                    return returnValue;
                }
            }
        }
        return null;
    }

    @Override
    public SortGroupInformation getSortGroupInformation()
    {
        return new ByIDSortGroupInformation( Tickets.FIELD_CATEGORY_ID.getKey(), ( key ) -> {
            // Empty keys form the unset group; any other key must be numeric, because
            // Integer.parseInt throws otherwise.
            if( StringFunctions.isEmpty( key ) )
            {
                return new SortGroup( Tickets.MSG.getMsg( "value.unset" ), false, null );
            }
            CategoryVO cat = CategoryManager.getInstance().get( Integer.parseInt( key ) );
            if( cat == null )
            {
                // An id whose category no longer exists keeps its key but is shown under the
                // deleted label.
                return new SortGroup( Tickets.MSG.getMsg( "value.deleted" ), false, key );
            }
            String displayName = cat.getDisplayValue();
            Integer parentCatID = cat.getParentCategoryID();
            // Builds the full name by prefixing each ancestor's display value with " \ ", stopping
            // at the top or at the first ancestor that cannot be found. For "Printer" under
            // "Hardware", the group becomes "Hardware \ Printer".
            while( parentCatID != null && parentCatID.intValue() > 0 )
            {
                CategoryVO parent = CategoryManager.getInstance().get( parentCatID );
                if( parent == null )
                {
                    break;
                }
                displayName = parent.getDisplayValue() + " \\ " + displayName;
                parentCatID = parent.getParentCategoryID();
            }
            return new SortGroup( displayName, true, key );
        } );
    }

    @Override
    public Comparator<TicketVO> getComparator()
    {
        // Compares the formatted paths from getDisplayValue case-insensitively, with tickets that
        // lack a category (null) sorted first; every comparison looks the categories up again.
        Comparator<String> stringComparator = Comparator.nullsFirst( String.CASE_INSENSITIVE_ORDER );
        return ( t1, t2 ) -> {
            return stringComparator.compare( getDisplayValue( t1 ), getDisplayValue( t2 ) );
        };
    }
}
