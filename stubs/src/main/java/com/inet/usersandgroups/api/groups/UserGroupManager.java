/*
 * Stand-in for the host framework's UserGroupManager: the user groups, held in memory, with the
 * predefined all-users group and the registered PredefinedUserGroups, the listeners of group
 * changes (registered at it or in the ServerPluginManager) and a search index over the groups (id, name, type). A text search "tag:words" matches groups whose value of the tag (named by key or
 * display name; the group name if no tag is given) has a word starting with each given word. The
 * instance is the manager that the registered UserGroupManagerFactory creates; a subclass may
 * store the groups (persist, unpersist, load).
 */
package com.inet.usersandgroups.api.groups;

import com.inet.usersandgroups.api.UserGroupManagerFactory;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import com.inet.id.GUID;
import com.inet.permissions.Permission;
import com.inet.plugin.ServerPluginManager;
import com.inet.search.SearchDataType;
import com.inet.search.SearchResult;
import com.inet.search.SearchResultEntry;
import com.inet.search.SearchTag;
import com.inet.search.command.SearchCommand;
import com.inet.search.command.SearchExpression;
import com.inet.search.command.SearchID;
import com.inet.search.index.IndexSearchEngine;
import com.inet.search.tokenizers.TextSearchTokenizer;
import com.inet.usersandgroups.UsersAndGroups;
import com.inet.usersandgroups.api.UserGroupField;
import com.inet.usersandgroups.api.ui.GroupDeletionHandler;

/**
 * Manages the user groups.
 */
public class UserGroupManager {

    /** The search tag of the group names. */
    public static final String                   TAG_NAME   = "groupname";

    /** The search tag of the group types, by name. */
    public static final String                   TAG_TYPE   = "grouptype";

    /** The search tag of the group ids, in their string form. */
    public static final String                   TAG_ID     = "groupid";

    private static final UserGroupManager        INSTANCE   = new UserGroupManager();

    private final Map<GUID, UserGroupInfo>       groups     = new LinkedHashMap<>();

    private final List<UserGroupEventListener>   listeners  = new CopyOnWriteArrayList<>();

    private final IndexSearchEngine<GUID>        engine     = new IndexSearchEngine<>( "groups" );

    /**
     * Creates the manager with the all-users group.
     */
    protected UserGroupManager() {
        engine.addTag( new SearchTag( TAG_NAME, TextSearchTokenizer.DEFAULT, 1000, () -> "name" ) );
        engine.addTag( new SearchTag( TAG_TYPE, SearchDataType.ID, false, 0 ) );
        engine.addTag( new SearchTag( TAG_ID, SearchDataType.ID, false, 0 ) );
        store( new UserGroupInfo( UsersAndGroups.GROUPID_ALLUSERS, UsersAndGroups.GROUPTYPE_ALLUSERS, "All users", null, true,
                                  Collections.emptySet(), Collections.emptyMap() ) );
    }

    private static UserGroupManagerFactory      factory;

    private static UserGroupManager             factoryInstance;

    /**
     * @return the instance: the manager of the registered factory, else the one held in memory
     */
    public static UserGroupManager getInstance() {
        List<UserGroupManagerFactory> factories = ServerPluginManager.getInstance().get( UserGroupManagerFactory.class );
        synchronized( UserGroupManager.class ) {
            if( factories.isEmpty() ) {
                factory = null;
                factoryInstance = null;
                return INSTANCE;
            }
            if( factory != factories.get( 0 ) ) {
                factory = factories.get( 0 );
                factoryInstance = factory.createManager( false );
            }
            return factoryInstance;
        }
    }

    /**
     * @return the instance that also works while the server runs in recovery mode; the server does
     *         not run in recovery mode, so this is the normal instance
     */
    public static UserGroupManager getRecoveryEnabledInstance() {
        return getInstance();
    }

    /**
     * Creates an active group. Each value is checked by its field.
     * @param type the kind of group
     * @param name the name
     * @param parentID the parent group, null for a top group
     * @param data the field values
     * @param members the ids of the member accounts
     * @return the new group
     */
    public UserGroupInfo createGroup( GroupType type, String name, GUID parentID, MutableUserGroupData data, Collection<GUID> members ) {
        Map<String, Object> values = new HashMap<>();
        putAll( values, data );
        UserGroupInfo group = persist( new UserGroupInfo( GUID.generateNew(), type, name, parentID, true, members, values ) );
        store( group );
        fire( l -> l.groupCreated( group ) );
        return group;
    }

    /**
     * @param id the id
     * @return the group, null if there is none
     */
    public synchronized UserGroupInfo getGroup( GUID id ) {
        addPredefinedGroups();
        return id == null ? null : groups.get( id );
    }

    /**
     * @return all active groups
     */
    public synchronized Set<UserGroupInfo> getAllGroups() {
        addPredefinedGroups();
        Set<UserGroupInfo> result = new HashSet<>();
        for( UserGroupInfo group : groups.values() ) {
            if( group.isActive() ) {
                result.add( group );
            }
        }
        return result;
    }

    /**
     * @param type the kind of group
     * @return the active groups of the type
     */
    public synchronized Set<UserGroupInfo> getGroups( GroupType type ) {
        Set<UserGroupInfo> result = getGroupsIncludingDeactivated( type );
        result.removeIf( g -> !g.isActive() );
        return result;
    }

    /**
     * @param type the kind of group
     * @return the active and deactivated groups of the type
     */
    public synchronized Set<UserGroupInfo> getGroupsIncludingDeactivated( GroupType type ) {
        addPredefinedGroups();
        Set<UserGroupInfo> result = new HashSet<>();
        for( UserGroupInfo group : groups.values() ) {
            if( group.getType() == type ) {
                result.add( group );
            }
        }
        return result;
    }

    /**
     * @param accountID the user
     * @return the active groups the user is a member of; the all-users group for every user
     */
    public synchronized Set<UserGroupInfo> getGroupsForUser( GUID accountID ) {
        Set<UserGroupInfo> result = getGroupsForUserIncludingDeactivated( accountID );
        result.removeIf( g -> !g.isActive() );
        return result;
    }

    /**
     * @param accountID the user
     * @return the active and deactivated groups the user is a member of
     */
    public synchronized Set<UserGroupInfo> getGroupsForUserIncludingDeactivated( GUID accountID ) {
        addPredefinedGroups();
        Set<UserGroupInfo> result = new HashSet<>();
        for( UserGroupInfo group : groups.values() ) {
            if( group.getType() == UsersAndGroups.GROUPTYPE_ALLUSERS || group.getMemberIDs().contains( accountID ) ) {
                result.add( group );
            }
        }
        return result;
    }

    /**
     * Changes field values of a group. Each value is checked by its field.
     * @param id the group
     * @param data the changed values
     */
    public void updateGroupData( GUID id, MutableUserGroupData data ) {
        UserGroupInfo old = existing( id );
        Map<String, Object> values = new HashMap<>( old.getValues() );
        putAll( values, data );
        UserGroupInfo group = copy( old, old.getName(), old.getParentID(), old.isActive(), old.getMemberIDs(), values );
        fire( l -> l.groupDataUpdated( group ) );
    }

    /**
     * @param id the group
     * @param name the new name
     */
    public void renameGroup( GUID id, String name ) {
        UserGroupInfo old = existing( id );
        UserGroupInfo group = copy( old, name, old.getParentID(), old.isActive(), old.getMemberIDs(), old.getValues() );
        fire( l -> l.groupRenamed( old.getName(), group ) );
    }

    /**
     * @param id the group
     * @param parentID the new parent, null for a top group
     */
    public void setParentGroup( GUID id, GUID parentID ) {
        UserGroupInfo old = existing( id );
        UserGroupInfo group = copy( old, old.getName(), parentID, old.isActive(), old.getMemberIDs(), old.getValues() );
        fire( l -> l.groupParentChanged( group ) );
    }

    /**
     * @param id the group
     * @param members the ids of the new member accounts
     */
    public void setGroupMembers( GUID id, Collection<GUID> members ) {
        UserGroupInfo old = existing( id );
        UserGroupInfo group = copy( old, old.getName(), old.getParentID(), old.isActive(), members, old.getValues() );
        fire( l -> l.groupMembersUpdated( group ) );
    }

    /**
     * @param id the group
     * @param withDescendants whether the groups below it are deactivated as well
     */
    public void deactivateGroup( GUID id, boolean withDescendants ) {
        UserGroupInfo old = existing( id );
        List<UserGroupInfo> affected = new ArrayList<>();
        affected.add( old );
        if( withDescendants ) {
            Collection<UserGroupInfo> all;
            synchronized( this ) {
                all = new ArrayList<>( groups.values() );
            }
            affected.addAll( UserGroupTreeUtils.findDescendantGroups( Collections.singleton( old ), all, false ).iterator().next()
                                               .getDescendantGroups() );
        }
        for( UserGroupInfo g : affected ) {
            UserGroupInfo group = copy( g, g.getName(), g.getParentID(), false, g.getMemberIDs(), g.getValues() );
            fire( l -> l.groupDeactivated( group ) );
        }
    }

    /**
     * Deletes a group, after the registered GroupDeletionHandlers are told (with no choices of a
     * deletion dialog).
     * @param id the group to delete
     */
    public void deleteGroup( GUID id ) {
        UserGroupInfo old = existing( id );
        for( GroupDeletionHandler handler : ServerPluginManager.getInstance().get( GroupDeletionHandler.class ) ) {
            handler.beforeGroupDeleted( old, Collections.emptyMap() );
        }
        unpersist( old );
        synchronized( this ) {
            groups.remove( id );
        }
        engine.remove( id );
        fire( l -> l.groupDeleted( old ) );
    }

    /**
     * @param id the group
     * @param permissions the system permissions given to its members
     */
    public void setGroupPermissions( GUID id, Set<Permission> permissions ) {
        UserGroupInfo old = existing( id );
        UserGroupInfo group = persist( new UserGroupInfo( old.getID(), old.getType(), old.getName(), old.getParentID(), old.isActive(),
                                                          old.getMemberIDs(), old.getValues(), permissions ) );
        store( group );
        fire( l -> l.groupDataUpdated( group ) );
    }

    /**
     * Stores a changed or new group where the manager keeps its groups. This base keeps them in
     * memory only and returns the group as it is.
     * @param group the group
     * @return the group as stored, with the values the storage gives it
     */
    protected UserGroupInfo persist( UserGroupInfo group ) {
        return group;
    }

    /**
     * Removes a deleted group from where the manager keeps its groups. This base keeps them in memory
     * only.
     * @param group the group
     */
    protected void unpersist( UserGroupInfo group ) {
        // kept in memory only
    }

    /**
     * Puts a group that was read from storage into the manager, without telling the listeners.
     * @param id the id
     * @param type the kind of group
     * @param name the name
     * @param parentID the parent group, null for a top group
     * @param active whether the group is active
     * @param members the ids of the member accounts
     * @param values the field values by field key
     * @param permissions the system permissions given to the members
     * @return the group
     */
    protected UserGroupInfo load( GUID id, GroupType type, String name, GUID parentID, boolean active, Collection<GUID> members,
                                  Map<String, Object> values, Set<Permission> permissions ) {
        UserGroupInfo group = new UserGroupInfo( id, type, name, parentID, active, members, values, permissions );
        store( group );
        return group;
    }

    /**
     * @param group a group
     * @param values the new field values by field key
     * @return a copy of the group with the values
     */
    protected static UserGroupInfo withValues( UserGroupInfo group, Map<String, Object> values ) {
        return new UserGroupInfo( group.getID(), group.getType(), group.getName(), group.getParentID(), group.isActive(), group.getMemberIDs(),
                                  values, group.getPermissions() );
    }

    /**
     * @param listener the listener to add
     */
    public void registerListener( UserGroupEventListener listener ) {
        listeners.add( listener );
    }

    /**
     * @param listener the listener to remove
     */
    public void unregisterListener( UserGroupEventListener listener ) {
        listeners.remove( listener );
    }

    /**
     * @return the search index over the groups
     */
    public IndexSearchEngine<GUID> getSearchEngine() {
        return engine;
    }

    /**
     * Searches the groups.
     * @param query the text search "tag:words" or "words"
     * @param conditions expressions all hits must fulfil
     * @param boosting expressions whose hits come first
     * @param maxResults the most hits returned
     * @param searchID the name of the search
     * @return the hits ordered by name, boosted ones first
     */
    public SearchResult<GUID> search( String query, List<SearchExpression> conditions, List<SearchExpression> boosting,
                                      int maxResults, SearchID searchID ) {
        String tagKey = TAG_NAME;
        String text = query == null ? "" : query;
        int colon = text.indexOf( ':' );
        if( colon >= 0 ) {
            String tagName = text.substring( 0, colon ).trim();
            text = text.substring( colon + 1 );
            SearchTag tag = engine.getTag( tagName );
            if( tag == null ) {
                tag = findTagByDisplayName( tagName );
            }
            if( tag != null ) {
                tagKey = tag.getKey();
            }
        }
        Set<GUID> ids = engine.simpleSearch( new SearchCommand( conditions ) );
        Set<GUID> boosted = boosting.isEmpty() ? Collections.emptySet() : engine.simpleSearch( new SearchCommand( boosting ) );
        List<UserGroupInfo> hits = new ArrayList<>();
        for( GUID id : ids ) {
            UserGroupInfo group = getGroup( id );
            if( group != null && matchesText( engine.getTag( tagKey ), valueOf( group, tagKey ), text ) ) {
                hits.add( group );
            }
        }
        hits.sort( ( a, b ) -> {
            int boost = Boolean.compare( boosted.contains( b.getID() ), boosted.contains( a.getID() ) );
            return boost != 0 ? boost : String.CASE_INSENSITIVE_ORDER.compare( a.getName(), b.getName() );
        } );
        List<SearchResultEntry<GUID>> entries = new ArrayList<>();
        for( UserGroupInfo group : hits.subList( 0, Math.min( maxResults, hits.size() ) ) ) {
            entries.add( new SearchResultEntry<>( group.getID() ) );
        }
        return new SearchResult<>( entries, hits.size() > maxResults );
    }

    private SearchTag findTagByDisplayName( String displayName ) {
        for( String key : new String[] { TAG_NAME, TAG_TYPE } ) {
            SearchTag tag = engine.getTag( key );
            if( tag.getDisplayName().equalsIgnoreCase( displayName ) ) {
                return tag;
            }
        }
        return null;
    }

    private static Object valueOf( UserGroupInfo group, String tagKey ) {
        switch( tagKey ) {
            case TAG_NAME:
                return group.getName();
            case TAG_TYPE:
                return group.getType().getName();
            default:
                return group.getValues().get( tagKey );
        }
    }

    private static boolean matchesText( SearchTag tag, Object value, String text ) {
        Collection<String> valueTokens = tag.tokenize( value );
        for( String word : TextSearchTokenizer.DEFAULT.tokenize( text ) ) {
            boolean found = false;
            for( String token : valueTokens ) {
                if( token.toLowerCase().startsWith( word ) ) {
                    found = true;
                    break;
                }
            }
            if( !found ) {
                return false;
            }
        }
        return true;
    }

    @SuppressWarnings( { "unchecked", "rawtypes" } )
    private static void putAll( Map<String, Object> values, MutableUserGroupData data ) {
        if( data == null ) {
            return;
        }
        for( UserGroupField field : data.getIncludedFields() ) {
            Object value = data.get( field );
            field.validate( value );
            values.put( field.getKey(), value );
        }
    }

    private synchronized UserGroupInfo existing( GUID id ) {
        UserGroupInfo group = groups.get( id );
        if( group == null ) {
            throw new IllegalArgumentException( "No user group " + id );
        }
        return group;
    }

    private UserGroupInfo copy( UserGroupInfo old, String name, GUID parentID, boolean active, Collection<GUID> members,
                                Map<String, Object> values ) {
        UserGroupInfo group = persist( new UserGroupInfo( old.getID(), old.getType(), name, parentID, active, members, values, old.getPermissions() ) );
        store( group );
        return group;
    }

    /**
     * Creates the registered predefined groups that the manager does not hold yet.
     */
    private synchronized void addPredefinedGroups() {
        for( PredefinedUserGroup predefined : ServerPluginManager.getInstance().get( PredefinedUserGroup.class ) ) {
            if( !groups.containsKey( predefined.getID() ) ) {
                store( persist( new UserGroupInfo( predefined.getID(), predefined.getType(), predefined.getName(), null, true, Collections.emptySet(),
                                                   Collections.emptyMap() ) ) );
            }
        }
    }

    private void store( UserGroupInfo group ) {
        synchronized( this ) {
            groups.put( group.getID(), group );
        }
        Map<String, Object> indexed = new HashMap<>( group.getValues() );
        indexed.put( TAG_NAME, group.getName() );
        indexed.put( TAG_TYPE, group.getType().getName() );
        indexed.put( TAG_ID, group.getID().toString() );
        engine.put( group.getID(), indexed );
    }

    /**
     * Tells the listeners registered at this manager and those registered as extensions in the
     * ServerPluginManager, each once.
     */
    private void fire( Consumer<UserGroupEventListener> event ) {
        Set<UserGroupEventListener> all = new LinkedHashSet<>( listeners );
        all.addAll( ServerPluginManager.getInstance().get( UserGroupEventListener.class ) );
        for( UserGroupEventListener listener : all ) {
            event.accept( listener );
        }
    }
}
