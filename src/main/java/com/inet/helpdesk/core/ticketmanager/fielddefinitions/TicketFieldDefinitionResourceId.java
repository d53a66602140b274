/*
 * Describes the ticket field that holds a resource group GUID. It supplies column and value icons,
 * grouping and sorting for ticket lists, and an edit definition for choosing a resource. The edit
 * definition searches the user group manager for resource groups matching a term, widens the hits
 * with their active ancestors and descendants, orders everything by slash-joined name path and
 * hands it out in chunks. Group lookups use the recovery-enabled group manager, except the sorted
 * iterator, which uses the plain instance and includes deactivated resource groups. The display
 * names used for grouping and sorting are full parent paths built by the static getDisplayName.
 */
package com.inet.helpdesk.core.ticketmanager.fielddefinitions;

import com.inet.config.ConfigValue;
import com.inet.field.SelectOption;
import com.inet.field.SelectOptionResult;
import com.inet.helpdesk.config.HDConfigKeys;
import com.inet.helpdesk.core.ticketmanager.TicketManager;
import com.inet.helpdesk.core.ticketmanager.fields.action.ActionManager;
import com.inet.helpdesk.core.ticketmanager.fields.action.ActionVO;
import com.inet.helpdesk.core.ticketmanager.model.MutableTicketData;
import com.inet.helpdesk.core.ticketmanager.model.TicketVO;
import com.inet.helpdesk.core.ticketmanager.model.Tickets;
import com.inet.helpdesk.core.ticketmanager.ui.model.ByIDSortGroupInformation;
import com.inet.helpdesk.core.ticketmanager.ui.model.FieldSortedIteratorDefinition;
import com.inet.helpdesk.core.ticketmanager.ui.model.JoinIndexIterator;
import com.inet.helpdesk.core.ticketmanager.ui.model.SelectEditDefinition;
import com.inet.helpdesk.core.ticketmanager.ui.model.SortGroup;
import com.inet.helpdesk.core.ticketmanager.ui.model.SortGroupInformation;
import com.inet.helpdesk.shared.model.Status;
import com.inet.helpdesk.usersandgroups.HDUsersAndGroups;
import com.inet.id.GUID;
import com.inet.lib.json.Json;
import com.inet.lib.util.StringFunctions;
import com.inet.search.SearchResult;
import com.inet.search.SearchResultEntry;
import com.inet.search.command.OrSearchExpression;
import com.inet.search.command.SearchCondition;
import com.inet.search.command.SearchExpression;
import com.inet.search.command.SearchID;
import com.inet.search.index.IndexSearchEngine;
import com.inet.usersandgroups.api.groups.UserGroupInfo;
import com.inet.usersandgroups.api.groups.UserGroupManager;
import com.inet.usersandgroups.api.groups.UserGroupTreeUtils;
import com.inet.usersandgroups.api.user.UserManager;

import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * The field definition for the resource id of a ticket.
 */
public class TicketFieldDefinitionResourceId extends AbstractTicketFieldDefinitionWithField<GUID>
{
    /**
     * Read on every isAvailable call. A ticket that is not an inquiry can only be edited when it
     * is closed and this value equals 2.
     */
    private static final ConfigValue<Integer> CONTENT_CHANGEABLE = new ConfigValue<Integer>( HDConfigKeys.PROCESSING_CONTENT_CHANGEABLE_WHEN_CLOSED );

    public TicketFieldDefinitionResourceId( int prio )
    {
        super( Tickets.FIELD_RESOURCE_GUID, true, true, prio );
    }

    @Override
    public URL getColumnIcon( Integer iconSize )
    {
        // Picks the icon by requested size: up to 16 gets the base image, 17 to 32 gets the @2x
        // image, and anything larger gets the @3x image. The Integer is unboxed, so a value must
        // be supplied.
        if( iconSize <= 16 )
        {
            return getClass().getResource( "/com/inet/helpdesk/images/ticketfield/resources_16.png" );
        }
        if( iconSize <= 32 )
        {
            return getClass().getResource( "/com/inet/helpdesk/images/ticketfield/resources_16@2x.png" );
        }

        return getClass().getResource( "/com/inet/helpdesk/images/ticketfield/resources_16@3x.png" );
    }

    @Override
    public SelectEditDefinition getEditDefinition()
    {
        return new SelectEditDefinition()
        {
            @Override
            public String getEditHint( List<TicketVO> tickets )
            {
                // Only supporters get a hint. The hint is decided by the first ticket that is
                // neither an inquiry nor closed, and null is returned as soon as that ticket has
                // been looked at.
                if( !HDUsersAndGroups.isSupporter( UserManager.getInstance().getCurrentUserAccount() ) )
                {
                    return null;
                }

                if( tickets != null && !tickets.isEmpty() )
                {
                    for( TicketVO ticket : tickets )
                    {
                        if( !ticket.isInquiry() && !Status.isClosedStatus( ticket.getStatusID() ) )
                        {

                            // The hint names action 8 by its display value. It is only given when
                            // the current user may execute that action and the ActionManager
                            // returns it.
                            if( TicketManager.getTicketActionChecker()
                                    .checkCurrentUserHasPermissionToExecuteAction( 8 ) )
                            {
                                ActionVO forwardAction = ActionManager.getInstance().get( 8 );
                                if( forwardAction != null )
                                {
                                    return Tickets.MSG.getMsg( "hint.ressourceid",
                                                               forwardAction.getDisplayValue() );
                                }
                            }

                            return null;
                        }
                    }
                }

                return null;
            }

            @Override
            public boolean isAvailable( List<TicketVO> tickets )
            {
                // Non-supporters can never edit. With a null or empty list the field is available
                // to every supporter; otherwise every ticket must pass the checks below and the
                // user must also be a dispatcher.
                if( !HDUsersAndGroups.isSupporter( UserManager.getInstance().getCurrentUserAccount() ) )
                {
                    return false;
                }

                if( tickets != null && !tickets.isEmpty() )
                {
                    // The action tied to this field's change step is looked up once and checked
                    // against each ticket below. A non-null result from checkAction counts as a
                    // refusal for the whole selection.
                    ActionVO action = ActionManager.getInstance()
                            .get( Tickets.FIELD_RESOURCE_GUID.getFieldChangeReaStepActionId() );
                    for( TicketVO ticket : tickets )
                    {
                        // A ticket that is not an inquiry blocks editing unless it is closed and
                        // CONTENT_CHANGEABLE is 2. Inquiries skip this test but still go through
                        // the action check.
                        if( !ticket.isInquiry() )
                        {
                            if( !Status.isClosedStatus( ticket.getStatusID() ) )
                            {
                                return false;
                            }
                            if( CONTENT_CHANGEABLE.get() != 2 )
                            {
                                return false;
                            }
                        }

                        if( TicketManager.getTicketActionChecker().checkAction( action, ticket.getID() ) != null )
                        {
                            return false;
                        }
                    }
                    // This is reached only when all tickets passed, so the dispatcher role is the
                    // last requirement.
                    return HDUsersAndGroups.isDispatcher(
                                                         com.inet.usersandgroups.api.user.UserManager.getInstance()
                                                                 .getCurrentUserAccount() );
                }
                return true;
            }

            @Override
            public void updateTicketData( MutableTicketData ticketData, Map<String, String> values )
            {
                // The submitted value is a JSON SelectOption of the kind written by
                // updateCurrentValue. A missing or empty entry leaves the ticket untouched, an
                // option with an empty value clears the resource, and any other value is parsed as
                // a GUID.
                String value = values.get( getFieldKey() );
                if( !StringFunctions.isEmpty( value ) )
                {
                    SelectOption selectOption = new Json().fromJson( value, SelectOption.class );
                    String valueString = selectOption.getValue();
                    if( !StringFunctions.isEmpty( valueString ) )
                    {
                        GUID resourceId = GUID.valueOf( valueString );
                        // A value that GUID.valueOf turns into null is ignored rather than
                        // clearing the field.
                        if( resourceId != null )
                        {
                            ticketData.put( Tickets.FIELD_RESOURCE_GUID, resourceId );
                        }
                    }
                    else
                    {
                        ticketData.put( Tickets.FIELD_RESOURCE_GUID, null );
                    }

                }
            }

            @Override
            public void updateCurrentValue( TicketVO ticket, GUID ownerId, Map<String, String> values )
            {
                // Writes the current resource as a JSON SelectOption under the field key. The
                // empty option (null value, empty name and icon) stands for no ticket, no
                // resource, or a resource group the manager no longer returns.
                GUID resourceId = null;
                if( ticket != null )
                {
                    resourceId = ticket.getResourceID();
                }

                SelectOption option = new SelectOption( null, "", "" );
                if( resourceId != null )
                {
                    UserGroupManager userGroupManager = UserGroupManager.getRecoveryEnabledInstance();
                    UserGroupInfo group = userGroupManager.getGroup( resourceId );
                    if( group != null )
                    {
                        option = new SelectOption( resourceId.toString(),
                                                   group.getDisplayName(), HDUsersAndGroups.getResourceIconKey( group ) );
                    }
                }
                values.put( getFieldKey(), new Json().toJson( option ) );
            }

            @Override
            public String getFieldKey()
            {
                return TicketFieldDefinitionResourceId.this.getKey();
            }

            @Override
            public String getDisplayName()
            {
                return TicketFieldDefinitionResourceId.this.getDisplayName();
            }

            // Returns one chunk of resource options plus the total count. Example: with 25 sorted
            // results, currentSize 20 and chunkSize 10, the sublist covers indexes 20 to 25 and
            // the result reports 25. The empty option, when added, sits in front of the chunk and
            // is not counted in the total.
            @Override
            public SelectOptionResult getSelectOptions( List<TicketVO> tickets, String searchTerm, int chunkSize,
                    int currentSize )
            {

                // Create the SelectOptions List
                ArrayList<SelectOption> list = new ArrayList<>();

                // Check if deselect is possible
                boolean noneAuthorized = true;
                // The empty "no resource" option is offered only when no selected ticket is
                // dispatched; a null or empty list counts as none dispatched.
                if( tickets != null && !tickets.isEmpty() )
                {
                    for( TicketVO ticket : tickets )
                    {
                        if( ticket.isDispatched() )
                        {
                            noneAuthorized = false;
                            break;
                        }
                    }
                }
                if( noneAuthorized )
                {
                    list.add( new SelectOption( null, "", "" ) );
                }

                // Create searchID
                SearchID searchID = new SearchID( "recource_getSelectOptions_" + searchTerm );

                // Create empty restrictions
                ArrayList<SearchExpression> boostingExpressions = new ArrayList<>();
                ArrayList<SearchExpression> additionalExpressions = new ArrayList<>();

                // The first search sends "<display name of the groupname tag>:<searchTerm>", keeps
                // only groups whose grouptype is the resource type, and stops at 500 hits. The
                // same search ID is reused for the follow-up search of relatives.
                UserGroupManager manager = UserGroupManager.getRecoveryEnabledInstance();

                // Filter for resources
                additionalExpressions.add( new SearchCondition( "grouptype",
                                                                SearchCondition.SearchTermOperator.Equals,
                                                                HDUsersAndGroups.RESOURCE.getName() ) );

                // Search for resources matching the search term
                SearchResult<GUID> searchResult = manager.search(
                                                                 manager.getSearchEngine()
                                                                 .getTag( "groupname" )
                                                                        .getDisplayName()
                                                                                + ":"
                                                                                + searchTerm,
                                                                 additionalExpressions, boostingExpressions, 500,
                                                                 searchID );

                // If the partial result has no resources, return only unset
                if( searchResult.isPartialResult() && searchResult.getEntries().isEmpty() )
                {
                    // Only a partial result with no entries stops here. The returned total is 0
                    // and the list holds at most the empty option.
                    return new SelectOptionResult( 0, list );
                }

                // knownIds makes the collector add each GUID once. A group found by the term and
                // again as ancestor or descendant therefore appears a single time, and the term
                // hits, collected first, keep their place ahead of relatives.
                HashSet<GUID> knownIds = new HashSet<>();
                List<SearchResultEntry<GUID>> result = new ArrayList<>();
                Consumer<List<SearchResultEntry<GUID>>> fillFinalResultWithEntries = ( entries ) -> {
                    for( SearchResultEntry<GUID> e : entries )
                    {
                        if( knownIds.contains( e.getId() ) )
                        {
                            continue;
                        }
                        knownIds.add( e.getId() );
                        result.add( e );
                    }
                };

                fillFinalResultWithEntries.accept( searchResult.getEntries() );

                // Determine the active groups that were found
                Set<UserGroupInfo> foundGroups = new HashSet<>();
                // Only active hits serve as starting points for widening; inactive hits stay in
                // the result but bring in no relatives.
                for( SearchResultEntry<GUID> entry : searchResult.getEntries() )
                {
                    UserGroupInfo group = manager.getGroup( entry.getId() );
                    if( group != null && group.isActive() )
                    {
                        foundGroups.add( group );
                    }
                }

                // Maps a set of groups to their active parents. A group without a parent, or whose
                // parent is missing or inactive, contributes nothing, so climbing stops at the
                // root or at the first inactive ancestor.
                Function<Set<UserGroupInfo>, Set<UserGroupInfo>> getParentGroups = ( groups ) -> {
                    Set<UserGroupInfo> parentGroups = new HashSet<>();
                    for( UserGroupInfo group : groups )
                    {
                        GUID parentID = group.getParentID();
                        if( parentID == null )
                        {
                            continue;
                        }
                        UserGroupInfo parent = manager.getGroup( parentID );
                        if( parent != null && parent.isActive() )
                        {
                            parentGroups.add( parent );
                        }
                    }
                    return parentGroups;
                };

                // Climbs one level per pass. For a found group C under B under root A, the first
                // pass adds B, the second adds A, and the third yields an empty set and ends the
                // loop.
                Set<GUID> allAncestorIDs = new HashSet<>();
                Set<UserGroupInfo> parentGroups = getParentGroups.apply( foundGroups );
                while( !parentGroups.isEmpty() )
                {
                    for( UserGroupInfo parent : parentGroups )
                    {
                        allAncestorIDs.add( parent.getID() );
                    }
                    parentGroups = getParentGroups.apply( parentGroups );
                }
                Set<GUID> allDescendantIDs = new HashSet<>();
                // Descendants of the found groups are determined against the complete group list
                // from the manager.
                Set<UserGroupTreeUtils.DescendantGroups> allDescendantGroups =
                                                          UserGroupTreeUtils.findDescendantGroups( foundGroups,
                                                                                                   manager.getAllGroups(),
                                                                                                   false );
                for( UserGroupTreeUtils.DescendantGroups entry : allDescendantGroups )
                {
                    for( UserGroupInfo group : entry.getDescendantGroups() )
                    {
                        allDescendantIDs.add( group.getID() );
                    }
                }
                Set<GUID> allAncestorAndDescendantIDs = new HashSet<>();
                allAncestorAndDescendantIDs.addAll( allAncestorIDs );
                allAncestorAndDescendantIDs.addAll( allDescendantIDs );
                // The second search matches any collected group ID through one OR expression, with
                // a result limit equal to the number of IDs. It has no grouptype condition, so
                // relatives are added by ID alone.
                if( !allAncestorAndDescendantIDs.isEmpty() )
                {
                    int maxResults = allAncestorAndDescendantIDs.size();
                    List<SearchExpression> searchConditions = new ArrayList<>();

                    OrSearchExpression orSearchExpression = new OrSearchExpression();
                    allAncestorAndDescendantIDs.forEach(
                                                         groupID -> orSearchExpression
                                                                 .add( new SearchCondition( "groupid",
                                                                                            SearchCondition.SearchTermOperator.Equals,
                                                                                            groupID.toString() ) ) );

                    searchConditions.add( orSearchExpression );
                    List<SearchResultEntry<GUID>> searchResultEntries = manager
                            .search( "", searchConditions, Collections.emptyList(), maxResults, searchID )
                            .getEntries();

                    fillFinalResultWithEntries.accept( searchResultEntries );
                }

                // Sort list
                HashMap<SearchResultEntry<GUID>, String> pathes = new HashMap<>();
                // Each result is keyed by its slash-joined path from root to leaf. Sorting those
                // paths case-insensitively puts every child right after its parent, for example
                // "IT/" before "IT/Printers/" before "Sales/".
                for( SearchResultEntry<GUID> entry : result )
                {
                    String path = getPath( entry.getId(), "" );
                    pathes.put( entry, path );
                }
                List<SearchResultEntry<GUID>> sortedResult = pathes.entrySet().stream()
                        .sorted( Map.Entry.comparingByValue( String.CASE_INSENSITIVE_ORDER ) ).map( Map.Entry::getKey )
                        .collect( Collectors.toList() );

                // currentSize is the number of options the caller already holds, so the chunk
                // starts there, and end is capped at the list size.
                int start = currentSize;
                int end = start + chunkSize;
                end = Math.min( end, sortedResult.size() );

                List<SearchResultEntry<GUID>> subList = sortedResult.subList( start, end );

                // put the found groups to the options list
                for( SearchResultEntry<GUID> searchExpression : subList )
                {
                    // level is the group's depth in the tree and travels with the option, so the
                    // caller can tell children from top-level groups.
                    UserGroupInfo resourceGroup = manager.getGroup( searchExpression.getId() );
                    int level = getLevel( resourceGroup );
                    list.add( new SelectOption( resourceGroup.getID().toString(), resourceGroup.getDisplayName(),
                                                HDUsersAndGroups.getResourceIconKey( resourceGroup ), level ) );
                }

                // The total is the size of the whole sorted result, not of this chunk.
                return new SelectOptionResult( sortedResult.size(), list );
            }

            // Counts parent links up to the top: a top-level group gets 0 and a child of a
            // top-level group gets 1. A parent the manager cannot return still counts one level
            // and ends the walk.
            private int getLevel( UserGroupInfo resourceGroup )
            {
                int level = 0;
                GUID parentId = resourceGroup.getParentID();
                while( parentId != null )
                {
                    level++;
                    UserGroupManager manager = UserGroupManager.getRecoveryEnabledInstance();
                    UserGroupInfo parent = manager.getGroup( parentId );
                    if( parent != null )
                    {
                        parentId = parent.getParentID();
                    }
                    else
                    {
                        parentId = null;
                    }
                }
                return level;
            }

            // Builds the path recursively from leaf to root. For B under A, the first call yields
            // "B/" and the call for A prepends its name to give "A/B/". Recursion stops at a group
            // without an active parent, or at one listed as its own parent.
            private String getPath( GUID id, String parentPath )
            {
                // The path is built from leaf to root, so the name of the current group is prepended
                parentPath = getName( id ) + "/" + parentPath;
                GUID parentId = getParentId( id );
                if( id.equals( parentId ) )
                {
                    return parentPath;
                }
                if( parentId != null )
                {
                    parentPath = getPath( parentId, parentPath );
                }
                return parentPath;
            }

            // Name and parent are returned only for active groups. An inactive or unknown group
            // therefore reports no parent, which ends the path.
            private String getName( GUID id )
            {
                UserGroupManager manager = UserGroupManager.getRecoveryEnabledInstance();
                UserGroupInfo group = manager.getGroup( id );
                return group != null && group.isActive() ? group.getName() : null;
            }

            private GUID getParentId( GUID id )
            {
                UserGroupManager manager = UserGroupManager.getRecoveryEnabledInstance();
                UserGroupInfo group = manager.getGroup( id );
                return group != null && group.isActive() ? group.getParentID() : null;
            }
        };
    }

    @Override
    public String getValueAsStringForIcon( TicketVO ticket )
    {
        // No resource gives no icon key. Otherwise the key comes from HDUsersAndGroups for the
        // group, and the group passed on may be null when the manager no longer returns it.
        GUID resId = ticket.getResourceID();
        if( resId == null )
        {
            return null;
        }
        return getRessourceState( resId );
    }

    /**
     * @param resId the id of the resource
     * @return the key of the specific resource icon
     */
    private String getRessourceState( GUID resId )
    {
        UserGroupInfo ressourceGroup = UserGroupManager.getRecoveryEnabledInstance().getGroup( resId );
        return HDUsersAndGroups.getResourceIconKey( ressourceGroup );
    }

    @Override
    public URL getIconForValue( String valueAsString, int size )
    {
        // Turns an icon key string into an image; empty and unrecognised keys yield no icon.
        if( StringFunctions.isEmpty( valueAsString ) )
        {
            return null;
        }
        else if( "deleted".equals( valueAsString ) )
        {
            return getClass().getResource( "/com/inet/helpdesk/images/delete_16.gif" );
        }
        else if( "write".equals( valueAsString ) )
        {
            return getClass().getResource( "/com/inet/helpdesk/images/resources_16.gif" );
        }
        else if( "read".equals( valueAsString ) )
        {
            return getClass().getResource( "/com/inet/helpdesk/images/resources_read_16.gif" );
        }
        else if( "blocked".equals( valueAsString ) )
        {
            return getClass().getResource( "/com/inet/helpdesk/images/resource_forign_16.gif" );
        }
        return null;

    }

    @Override
    public SortGroupInformation getSortGroupInformation()
    {
        // Tickets are grouped by the resource GUID key. An empty key forms the unset group with no
        // icon. Any other key is parsed back to a GUID and labelled with the full parent path, or
        // the deleted text when the group is gone, together with its icon key.
        return new ByIDSortGroupInformation( Tickets.FIELD_RESOURCE_GUID.getKey(), sortGroupKey -> {
            if( StringFunctions.isEmpty( sortGroupKey ) )
            {
                return new SortGroup( Tickets.MSG.getMsg( "value.unset" ), false, null );
            }

            GUID resID = GUID.valueOf( sortGroupKey );
            UserGroupManager groupManager = UserGroupManager.getRecoveryEnabledInstance();
            UserGroupInfo ressourceGroup = groupManager.getGroup( resID );
            String displayName = getDisplayName( ressourceGroup, groupManager );

            String iconKey = getRessourceState( resID );
            return new SortGroup( displayName, true, iconKey );
        } );
    }

    @Override
    public Comparator<TicketVO> getComparator()
    {
        // Orders tickets case-insensitively by their display value, with tickets whose value is
        // null first.
        Comparator<String> nullsFirst = Comparator.nullsFirst( String.CASE_INSENSITIVE_ORDER );
        return ( a, b ) -> {
            String valueA = getDisplayValue( a );
            String valueB = getDisplayValue( b );
            return nullsFirst.compare( valueA, valueB );
        };
    }

    /**
     * Returns the display name of a group. For child groups, the display name of all parents is also included.
     * 
     * @param ressourceGroup The resource group for the display name
     * @param groupManager The group manager to get the parent groups
     * @return the display name
     */
    @Nonnull
    public static String getDisplayName( UserGroupInfo ressourceGroup, UserGroupManager groupManager )
    {
        // For a group B under A the result is "A \ B". The climb stops at the root or at the first
        // parent the manager cannot return. A null group yields the localized deleted text
        // instead.
        String displayName = "";
        if( ressourceGroup != null )
        {
            displayName = ressourceGroup.getDisplayName();
            GUID parentID = ressourceGroup.getParentID();
            while( parentID != null )
            {
                UserGroupInfo parent = groupManager.getGroup( parentID );
                if( parent == null )
                {
                    break;
                }
                displayName = parent.getDisplayName() + " \\ " + displayName;
                parentID = parent.getParentID();
            }
        }
        else
        {
            displayName = Tickets.MSG.getMsg( "value.deleted" );
        }

        return displayName;
    }

    @Override
    @Nullable
    public FieldSortedIteratorDefinition getSortedDefinition()
    {
        return new FieldSortedIteratorDefinition()
        {
            @Override
            @Nonnull
            public Iterator<Integer> getIterator( @Nonnull Set<Integer> mainIds,
                                                  @Nonnull IndexSearchEngine<Integer> engine, boolean forward )
            {
                // The direction only flips the order of the TreeMap keys, so backward iteration
                // yields paths in descending order.
                Comparator<String> comp = forward ? Comparator.naturalOrder() : Comparator.reverseOrder();
                TreeMap<String, Set<GUID>> map = new TreeMap<>( comp );
                UserGroupManager manager = UserGroupManager.getInstance();
                // Every resource group, deactivated ones included, is keyed by its full display
                // path, and groups with identical paths share one set.
                for( UserGroupInfo group : manager.getGroupsIncludingDeactivated( HDUsersAndGroups.RESOURCE ) )
                {
                    String displayName = TicketFieldDefinitionResourceId.getDisplayName( group, manager );
                    map.computeIfAbsent( displayName, k -> new HashSet<>() ).add( group.getID() );
                }
                // Each map value holds the resource IDs sharing one path. Tickets are joined through the
                // "resourceid" index in the order of the display-name paths.
                return new JoinIndexIterator( mainIds, engine, "resourceid", map.values().iterator(), forward );
            }
        };
    }
}
