/*
 * Lists, looks up and stores ticket views for one account. A view ID is resolved by searching
 * first the registered factories plus the global search, then the custom views, which are the
 * global views shared with the user's groups followed by the user's own views. Custom and global
 * view lists are stored as JSON strings, in a user field and in a field of the all-users group.
 * Each change reads the stored list, edits it and writes it back while holding this manager's
 * monitor. CustomTicketViewFactory turns a stored definition into a factory whose search command
 * extends that of its parent view.
 */
package com.inet.helpdesk.ticketview;

import com.inet.config.ConfigValue;
import com.inet.helpdesk.config.HDConfigKeys;
import com.inet.helpdesk.core.ticketmanager.TicketManager;
import com.inet.helpdesk.core.ticketview.CustomTicketViewDefinition;
import com.inet.helpdesk.core.ticketview.GlobalSearchViewDefinition;
import com.inet.helpdesk.core.ticketview.SubViewGroupingDefinition;
import com.inet.helpdesk.core.ticketview.TicketViewFactory;
import com.inet.helpdesk.core.ticketview.TicketViewManager;
import com.inet.helpdesk.usersandgroups.ui.UserFieldsWithClientSettings;
import com.inet.id.GUID;
import com.inet.lib.json.Json;
import com.inet.plugin.ServerPluginManager;
import com.inet.search.command.SearchCommand;
import com.inet.search.index.IndexSearchEngine;
import com.inet.usersandgroups.UsersAndGroups;
import com.inet.usersandgroups.api.UserField;
import com.inet.usersandgroups.api.groups.MutableUserGroupData;
import com.inet.usersandgroups.api.groups.UserGroupInfo;
import com.inet.usersandgroups.api.groups.UserGroupManager;
import com.inet.usersandgroups.api.user.MutableUserData;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserManager;

import java.net.URL;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * The ticket view manager of the plug-in. The views are the registered {@link TicketViewFactory}s, the global
 * search, the global views (stored in {@link #GLOBAL_TICKET_VIEW} of the group of all users) and the users' own views
 * (stored in {@link #TICKET_VIEW_USERFIELD}); a user's hidden views are in {@link #TICKET_VIEW_VISIBILITY}. A user
 * without a value of these fields has their defaults ({@link UserFieldsWithClientSettings#getDefaultValue}).
 */
public class TicketViewManagerImpl implements TicketViewManager
{
    /**
     * Whether the view of the open tickets leaves out the tickets on resubmission.
     */
    public static final ConfigValue<Boolean> OPTION_HIDE_REMINDER = new ConfigValue<>( HDConfigKeys.TICKETVIEW_HIDE_REMINDER );

    /**
     * One shared Json instance handles every read and write of the view lists and the hidden view
     * IDs.
     */
    private static final Json                JSON                 = new Json();

    /**
     * {@inheritDoc}
     */
    @Override
    @Nonnull
    public List<TicketViewFactory> getTicketViews( @Nonnull GUID accountID, @Nonnull Locale locale )
    {
        // The hidden IDs are read once and apply to both the registered views and the custom
        // views.
        Set<String> hidden = getHiddenViews( accountID );
        IndexSearchEngine<Integer> engine = getSearchEngine();
        List<TicketViewFactory> views = new ArrayList<>();
        for( TicketViewFactory view : getFactories() )
        {
            // A registered view is listed only if it currently builds a search command for this
            // user and locale; a null command drops it.
            if( !hidden.contains( view.getID() ) && view.createSearchCommand( accountID, locale, engine ) != null )
            {
                views.add( view );
            }
        }
        // Custom views skip the command check, so one whose parent view is gone is still listed,
        // although its createSearchCommand returns null.
        for( TicketViewFactory view : getCustomViewFactories( accountID ) )
        {
            if( !hidden.contains( view.getID() ) )
            {
                views.add( view );
            }
        }
        return views;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @Nullable
    public TicketViewFactory getTicketView( @Nonnull GUID accountID, @Nonnull String viewID )
    {
        // The first ID match wins. A custom view whose ID equals a registered one's is never
        // returned, and a group view shadows a user's own view with the same ID.
        for( TicketViewFactory view : getFactories() )
        {
            if( viewID.equals( view.getID() ) )
            {
                return view;
            }
        }
        for( TicketViewFactory view : getCustomViewFactories( accountID ) )
        {
            if( viewID.equals( view.getID() ) )
            {
                return view;
            }
        }
        return null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @Nullable
    public SearchCommand createSearchCommand( @Nonnull GUID accountID, @Nonnull String viewID, @Nonnull Locale locale )
    {
        // Visibility is not checked here, so a hidden view still yields a command.
        TicketViewFactory view = getTicketView( accountID, viewID );
        return view == null ? null : view.createSearchCommand( accountID, locale, getSearchEngine() );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @Nullable
    public List<TicketViewFactory> getSubViews( @Nonnull GUID accountID, @Nonnull String viewID, @Nonnull Locale locale )
    {
        TicketViewFactory view = getTicketView( accountID, viewID );
        // Null when the view is unknown or has no grouping, in which case there are no sub views.
        SubViewGroupingDefinition grouping = view == null ? null : view.getSubViewGrouping();
        return grouping == null ? null : grouping.getSubViews( view, accountID, locale );
    }

    /**
     * {@inheritDoc} The command of the view is restricted by its grouping to the sub view.
     */
    @Override
    @Nullable
    public SearchCommand createSearchCommand( @Nonnull GUID accountID, @Nonnull String viewID, @Nonnull String subID, @Nonnull Locale locale )
    {
        TicketViewFactory view = getTicketView( accountID, viewID );
        SubViewGroupingDefinition grouping = view == null ? null : view.getSubViewGrouping();
        if( grouping == null )
        {
            return null;
        }
        // The full view command is built first and then restricted in place by the grouping.
        SearchCommand command = view.createSearchCommand( accountID, locale, getSearchEngine() );
        // If the command is null or restrictToSubView returns false, the result is null.
        return command != null && grouping.restrictToSubView( command, subID ) ? command : null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @Nonnull
    public List<CustomTicketViewDefinition> getCustomViews( @Nonnull GUID accountID )
    {
        // A missing or empty value gives an empty list. Each call returns a fresh ArrayList, so
        // callers may edit it.
        return readViews( getClientSetting( accountID, TICKET_VIEW_USERFIELD ) );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void saveCustomView( @Nonnull GUID accountID, @Nonnull CustomTicketViewDefinition view )
    {
        // The lock covers reading, changing and writing, so concurrent saves and removes on this
        // manager cannot lose each other's changes. Every mutating method uses the same monitor.
        synchronized( this )
        {
            List<CustomTicketViewDefinition> views = getCustomViews( accountID );
            // A view with the same ID keeps its position; a new ID is appended at the end.
            replace( views, view );
            storeCustomViews( accountID, views );
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean removeCustomView( @Nonnull GUID accountID, @Nonnull String viewID )
    {
        synchronized( this )
        {
            List<CustomTicketViewDefinition> views = getCustomViews( accountID );
            // Every view with the ID is removed. When none matches, nothing is written and the
            // result is false.
            if( !views.removeIf( v -> v.getID().equals( viewID ) ) )
            {
                return false;
            }
            storeCustomViews( accountID, views );
            return true;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @Nonnull
    public List<CustomTicketViewDefinition> getGlobalViews()
    {
        // Global views are stored on the all-users group. If that group is missing, the result is
        // an empty list.
        UserGroupInfo allUsers = UserGroupManager.getInstance().getGroup( UsersAndGroups.GROUPID_ALLUSERS );
        return readViews( allUsers == null ? null : allUsers.getValue( GLOBAL_TICKET_VIEW ) );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void saveGlobalView( @Nonnull CustomTicketViewDefinition view )
    {
        synchronized( this )
        {
            List<CustomTicketViewDefinition> views = getGlobalViews();
            replace( views, view );
            storeGlobalViews( views );
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean removeGlobalView( @Nonnull String viewID )
    {
        synchronized( this )
        {
            List<CustomTicketViewDefinition> views = getGlobalViews();
            if( !views.removeIf( v -> v.getID().equals( viewID ) ) )
            {
                return false;
            }
            storeGlobalViews( views );
            return true;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setViewVisible( @Nonnull GUID accountID, @Nonnull String viewID, boolean visible )
    {
        synchronized( this )
        {
            Set<String> hidden = getHiddenViews( accountID );
            // Set.remove and Set.add return true only on an actual change, so, for example, hiding
            // a view that is already hidden writes nothing.
            if( visible ? hidden.remove( viewID ) : hidden.add( viewID ) )
            {
                MutableUserData data = new MutableUserData();
                // An empty set is written as null rather than as an empty JSON array. Once the
                // account has no value, getClientSetting yields the default instead.
                data.put( TICKET_VIEW_VISIBILITY, hidden.isEmpty() ? null : JSON.toJson( new ArrayList<>( hidden ) ) );
                UserManager.getInstance().updateUserData( accountID, data );
            }
        }
    }

    /**
     * @return the registered views and the global search
     */
    private static List<TicketViewFactory> getFactories()
    {
        List<TicketViewFactory> views = ServerPluginManager.getInstance().get( TicketViewFactory.class );
        // The global search is appended only if no registered factory already uses its key, so it
        // appears once.
        if( views.stream().noneMatch( v -> GlobalSearchViewDefinition.KEY.equals( v.getID() ) ) )
        {
            views.add( GlobalSearchViewDefinition.INSTANCE );
        }
        return views;
    }

    /**
     * @param accountID the user
     * @return the global views of the user's groups and the user's own views
     */
    private List<TicketViewFactory> getCustomViewFactories( @Nonnull GUID accountID )
    {
        Set<String> groups = new LinkedHashSet<>();
        // The all-users group is always included, so a global view assigned to all users reaches
        // every account, whatever getGroupsForUser returns.
        groups.add( UsersAndGroups.GROUPID_ALLUSERS.toString() );
        for( UserGroupInfo group : UserGroupManager.getInstance().getGroupsForUser( accountID ) )
        {
            groups.add( group.getID().toString() );
        }
        List<TicketViewFactory> views = new ArrayList<>();
        for( CustomTicketViewDefinition view : getGlobalViews() )
        {
            // A global view with a null group list reaches nobody. Otherwise at least one of its
            // group IDs must be among the user's; for example, groups [A] and a user in B only is
            // not shown.
            if( view.getUserGroups() != null && view.getUserGroups().stream().anyMatch( groups::contains ) )
            {
                views.add( new CustomTicketViewFactory( view ) );
            }
        }
        // The user's own views follow the global ones, with no check for duplicate IDs.
        for( CustomTicketViewDefinition view : getCustomViews( accountID ) )
        {
            views.add( new CustomTicketViewFactory( view ) );
        }
        return views;
    }

    private Set<String> getHiddenViews( @Nonnull GUID accountID )
    {
        String json = getClientSetting( accountID, TICKET_VIEW_VISIBILITY );
        // The LinkedHashSet drops duplicate IDs and keeps their stored order, which is also the
        // order written back by setViewVisible.
        Set<String> hidden = new LinkedHashSet<>();
        // Null or empty JSON gives an empty set.
        if( json != null && !json.isEmpty() )
        {
            List<String> ids = JSON.fromJson( json, List.class, String.class );
            hidden.addAll( ids );
        }
        return hidden;
    }

    /**
     * @param accountID the user
     * @param field a field of the client settings of the ticket list
     * @return the user's value, the default of the client settings if the user has none
     */
    @Nullable
    private static String getClientSetting( @Nonnull GUID accountID, @Nonnull UserField<String> field )
    {
        UserAccount account = UserManager.getInstance().getUserAccount( accountID );
        String value = account == null ? null : account.getValue( field );
        // A missing account or a missing value both fall back to the default of the client
        // settings, which may itself be null.
        return value != null ? value : UserFieldsWithClientSettings.getDefaultValue( field );
    }

    private static List<CustomTicketViewDefinition> readViews( @Nullable String json )
    {
        // Each call builds a new mutable list; null or empty JSON gives an empty one.
        List<CustomTicketViewDefinition> views = new ArrayList<>();
        if( json != null && !json.isEmpty() )
        {
            List<CustomTicketViewDefinition> read = JSON.fromJson( json, List.class, CustomTicketViewDefinition.class );
            views.addAll( read );
        }
        return views;
    }

    private static void replace( List<CustomTicketViewDefinition> views, CustomTicketViewDefinition view )
    {
        // Only the first view with a matching ID is replaced.
        for( int i = 0; i < views.size(); i++ )
        {
            if( views.get( i ).getID().equals( view.getID() ) )
            {
                views.set( i, view );
                return;
            }
        }
        views.add( view );
    }

    private static void storeCustomViews( GUID accountID, List<CustomTicketViewDefinition> views )
    {
        MutableUserData data = new MutableUserData();
        // An empty list is written as null, like the hidden views.
        data.put( TICKET_VIEW_USERFIELD, views.isEmpty() ? null : JSON.toJson( views ) );
        UserManager.getInstance().updateUserData( accountID, data );
    }

    private static void storeGlobalViews( List<CustomTicketViewDefinition> views )
    {
        MutableUserGroupData data = new MutableUserGroupData();
        data.put( GLOBAL_TICKET_VIEW, views.isEmpty() ? null : JSON.toJson( views ) );
        // Global views are written to the all-users group, where getGlobalViews reads them.
        UserGroupManager.getInstance().updateGroupData( UsersAndGroups.GROUPID_ALLUSERS, data );
    }

    private static IndexSearchEngine<Integer> getSearchEngine()
    {
        // The engine is fetched again on each call instead of being held.
        return TicketManager.getReaderForSystem().getSearchEngine();
    }

    /**
     * A view defined by a user or for groups of users: the tickets of its parent view, or of the global search if it
     * has none, that its phrase finds.
     */
    private class CustomTicketViewFactory implements TicketViewFactory
    {
        private final CustomTicketViewDefinition definition;

        private CustomTicketViewFactory( CustomTicketViewDefinition definition )
        {
            this.definition = definition;
        }

        @Override
        @Nonnull
        public String getID()
        {
            return definition.getID();
        }

        @Override
        public String getDisplayName()
        {
            return definition.getDisplayName();
        }

        @Override
        @Nullable
        public String getDescription()
        {
            return definition.getDescription();
        }

        @Override
        @Nullable
        public String getCategoryKey()
        {
            return definition.getCategoryKey();
        }

        @Override
        @Nullable
        public String getSubViewGroupingKey()
        {
            return definition.getSubViewGroupingKey();
        }

        @Override
        @Nullable
        public SubViewGroupingDefinition getSubViewGrouping()
        {
            // The grouping is looked up by name on each call; a null key means no grouping.
            String key = definition.getSubViewGroupingKey();
            return key == null ? null : ServerPluginManager.getInstance().getSingleInstanceByName( SubViewGroupingDefinition.class, key, false );
        }

        @Override
        @Nullable
        public URL getIconURL( @Nullable String iconKey, int size )
        {
            return definition.getIconURL( iconKey, size );
        }

        @Override
        @Nullable
        public SearchCommand createSearchCommand( @Nonnull GUID accountID, @Nonnull Locale locale, IndexSearchEngine<Integer> searchEngine )
        {
            TicketViewFactory parent;
            if( definition.getParentID() != null )
            {
                // The parent is resolved through the outer manager, including custom views and
                // hidden views.
                parent = getTicketView( accountID, definition.getParentID() );
                // A parent that is itself a custom view is refused, so chains of custom views, or
                // a view naming itself, are never followed. A parent ID that resolves to nothing
                // also gives null.
                if( parent == null || parent instanceof CustomTicketViewFactory )
                {
                    return null;
                }
            }
            else
            {
                // Without a parent ID, the view searches over the global search.
                parent = GlobalSearchViewDefinition.INSTANCE;
            }
            SearchCommand command = parent.createSearchCommand( accountID, locale, searchEngine );
            if( command == null )
            {
                return null;
            }
            // The entries of the definition's own search expression are appended to the parent
            // command's expression, which is then changed in place.
            command.getSearchExpression().addAll( definition.createSearchCommand().getSearchExpression() );
            SubViewGroupingDefinition grouping = getSubViewGrouping();
            if( grouping != null )
            {
                // A marker is appended only when the grouping key names a registered grouping.
                grouping.appendMarker( command );
            }
            return command;
        }
    }
}
