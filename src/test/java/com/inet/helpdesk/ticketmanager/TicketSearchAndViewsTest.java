/*
 * Tests that the ticket search index and the ticket views work together over tickets written to
 * the database through the ticket manager. setUp registers every search tag, view, grouping and
 * event listener with the shared plug-in manager through register, which records an undo step for
 * each one. It then creates two teams supervised by the dispatcher and four tickets that the tests
 * share. search and searchAs run text phrases against the index, and list runs the command a view
 * builds for a user. tearDown unregisters the recorded extensions in reverse order before closing
 * the fixture. Tests that change a shared ticket or setting restore it before they return.
 */
package com.inet.helpdesk.ticketmanager;

import static com.inet.search.command.SearchCondition.SearchTermOperator.IN;
import static com.inet.search.command.SearchCondition.SearchTermOperator.StartsWith;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.inet.config.ConfigurationManager;
import com.inet.helpdesk.config.HDConfigKeys;
import com.inet.helpdesk.core.permissions.HdPermissions;
import com.inet.helpdesk.core.ticketmanager.ExtensionArguments;
import com.inet.helpdesk.core.ticketmanager.PluggableTicketSearchTag;
import com.inet.helpdesk.core.ticketmanager.TicketManager;
import com.inet.helpdesk.core.ticketmanager.TicketManipulatorBackdoor;
import com.inet.helpdesk.core.ticketmanager.fields.action.ActionManager;
import com.inet.helpdesk.core.ticketmanager.fields.usergroup.UserGroupVO;
import com.inet.helpdesk.core.ticketmanager.fields.usergroup.UserGroupVOManager;
import com.inet.helpdesk.core.ticketmanager.model.MutableReaStepData;
import com.inet.helpdesk.core.ticketmanager.model.MutableTicketData;
import com.inet.helpdesk.core.ticketmanager.model.ReaStepTextVO;
import com.inet.helpdesk.core.ticketmanager.model.Tickets;
import com.inet.helpdesk.core.ticketmanager.model.events.domain.TicketEventListener;
import com.inet.helpdesk.core.ticketmanager.model.tickets.SearchTagTicketTags;
import com.inet.helpdesk.core.ticketmanager.model.tickets.additionalaccess.AccessSearchTag;
import com.inet.helpdesk.core.ticketmanager.model.tickets.additionalaccess.TicketAdditionalAccessValue;
import com.inet.helpdesk.core.ticketview.CustomTicketViewDefinition;
import com.inet.helpdesk.core.ticketview.SubViewGroupingDefinition;
import com.inet.helpdesk.core.ticketview.TicketViewFactory;
import com.inet.helpdesk.core.ticketview.TicketViewManager;
import com.inet.helpdesk.ticketmanager.search.TicketSearchDataCache;
import com.inet.helpdesk.ticketview.TicketViewManagerImpl;
import com.inet.helpdesk.ticketview.TicketViewTicketEventListener;
import com.inet.helpdesk.ticketview.standardviews.InquiryTicketViewDefinition;
import com.inet.helpdesk.ticketview.standardviews.LastEditorTicketViewDefinition;
import com.inet.helpdesk.ticketview.standardviews.OpenTicketViewDefinition;
import com.inet.helpdesk.ticketview.standardviews.OwnTicketViewDefinition;
import com.inet.helpdesk.ticketview.standardviews.SharedWithMeTicketViewDefinition;
import com.inet.helpdesk.ticketview.standardviews.SupervisorTicketViewDefinition;
import com.inet.helpdesk.ticketview.subview.ResourceSubViewGrouping;
import com.inet.helpdesk.ticketview.subview.SupervisorSubViewGrouping;
import com.inet.helpdesk.usersandgroups.HDUsersAndGroups;
import com.inet.id.GUID;
import com.inet.plugin.ServerPluginManager;
import com.inet.search.command.SearchCondition;
import com.inet.search.command.SearchCommand;
import com.inet.search.command.TextSearchCommandBuilder;
import com.inet.search.index.IndexSearchEngine;
import com.inet.usersandgroups.UsersAndGroups;
import com.inet.usersandgroups.api.Hash;
import com.inet.usersandgroups.api.UserField;
import com.inet.usersandgroups.api.UserGroupField;
import com.inet.usersandgroups.api.ui.Type;
import com.inet.usersandgroups.api.user.MutableUserData;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserAccountScope;
import com.inet.usersandgroups.api.user.UserManager;

import java.sql.Connection;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The ticket index and the ticket views, joined as the plug-in joins them, over tickets created through the ticket
 * manager in MariaDB.
 */
class TicketSearchAndViewsTest
{
    /**
     * Name of the test database handed to the fixture, kept apart from the other test classes'
     * databases.
     */
    private static final String         DB      = "hd_test_vw_views";

    private static final Locale         LOCALE  = Locale.ENGLISH;

    /**
     * Undo steps, one for each registration made through register; tearDown runs them from last to
     * first.
     */
    private static final List<Runnable> cleanup = new ArrayList<>();

    private static TicketManagerFixture fixture;

    private static TicketViewManager    views;

    /**
     * The dispatcher gets DISPATCHER and TICKET_RESOURCES_READ and supervises both teams; enduser2
     * is the owner of the two tickets in the second resource.
     */
    private static UserAccount          dispatcher, enduser2;

    /**
     * Group IDs returned by UserGroupVOManager.add; the fixture's end user is put in teamA and
     * enduser2 in teamB.
     */
    private static int                  teamA, teamB;

    /** the end user's inquiry, the end user's ticket in the supporter's resource, the second end user's tickets in
     * the second resource: one shared with the supporter, one not */
    private static int                  inquiry, inResource, shared, notShared;

    @BeforeAll
    static void setUp() throws Exception
    {
        fixture = new TicketManagerFixture( DB );
        // as the plug-in registers the search tags, the views and the groupings
        SearchTagTicketTags.getTagsForRegistration().forEach( tag -> register( SearchTagTicketTags.TicketTag.class, tag ) );
        // The two access tags make the additional-access users and groups of a ticket searchable,
        // which the sharedWithMe view relies on.
        register( PluggableTicketSearchTag.class, new AccessSearchTag( "additionalAccessGroups", Type.group ) );
        register( PluggableTicketSearchTag.class, new AccessSearchTag( "additionalAccessUsers", Type.user ) );
        register( UserField.class, HDUsersAndGroups.FIELD_GROUP_ID );
        // One manager instance serves both as the registered extension and as the object the tests
        // call directly, so saved views are seen through both.
        views = new TicketViewManagerImpl();
        register( TicketViewManager.class, views );
        register( UserField.class, TicketViewManager.TICKET_VIEW_USERFIELD );
        register( UserField.class, TicketViewManager.TICKET_VIEW_VISIBILITY );
        register( UserGroupField.class, TicketViewManager.GLOBAL_TICKET_VIEW );
        register( TicketEventListener.class, TicketViewTicketEventListener.getInstance() );
        for( TicketViewFactory view : List.of( new OwnTicketViewDefinition(), new SupervisorTicketViewDefinition(), new InquiryTicketViewDefinition(),
                                               new OpenTicketViewDefinition(), new LastEditorTicketViewDefinition(), new SharedWithMeTicketViewDefinition() ) )
        {
            register( TicketViewFactory.class, view );
        }
        register( SubViewGroupingDefinition.class, ResourceSubViewGrouping.INSTANCE );
        register( SubViewGroupingDefinition.class, SupervisorSubViewGrouping.INSTANCE );

        dispatcher = TicketManagerFixture.createUser( "Dora Dispatcher" );
        // Without TICKET_RESOURCES_READ the dispatcher would not see the tickets of both resources
        // in the open view.
        UserManager.getInstance().updateUserPermissions( dispatcher.getID(), Set.of( HdPermissions.DISPATCHER, HdPermissions.TICKET_RESOURCES_READ ) );
        enduser2 = TicketManagerFixture.createUser( "Erin Enduser" );
        // the dispatcher supervises the groups of both end users
        teamA = UserGroupVOManager.getInstance().add( new UserGroupVO( -1, "Team A", 0, 0, false ) );
        teamB = UserGroupVOManager.getInstance().add( new UserGroupVO( -1, "Team B", 0, 0, false ) );
        setGroup( fixture.enduser, teamA );
        setGroup( enduser2, teamB );
        // Supervisor membership is keyed by the numeric help desk user ID, not by the account
        // GUID.
        int dispatcherID = HDUsersAndGroups.getUserID( dispatcher ).intValue();
        UserGroupVOManager.getInstance().addOrUpdateSupervisorMemberShip( dispatcherID, teamA, null );
        UserGroupVOManager.getInstance().addOrUpdateSupervisorMemberShip( dispatcherID, teamB, null );

        // the index is built from the tables and kept current by the ticket events
        TicketManager.getReader().getSearchEngine();
        // inquiry has no resource, so create sets no owner and the end user, as creator, is taken
        // as the owner; the other three tickets name both owner and resource.
        inquiry = create( fixture.enduser, fixture.enduser, "Printer broken on floor two", null, null );
        inResource = create( fixture.supporter, fixture.enduser, "Mail server down", fixture.resourceGuid(), null );
        shared = create( dispatcher, enduser2, "VPN slow", fixture.resource2.getID(), fixture.supporter.getID() );
        notShared = create( dispatcher, enduser2, "Printer toner empty", fixture.resource2.getID(), null );
    }

    @AfterAll
    static void tearDown() throws Exception
    {
        // The search data cache listener is not registered through register, so it is not in
        // cleanup and is removed here by type before the recorded undo steps run.
        for( TicketEventListener listener : ServerPluginManager.getInstance().get( TicketEventListener.class ) )
        {
            if( listener instanceof TicketSearchDataCache )
            {
                ServerPluginManager.getInstance().unregister( TicketEventListener.class, listener );
            }
        }
        // Undoing in reverse order unregisters dependent extensions before the ones they were
        // registered after.
        for( int i = cleanup.size() - 1; i >= 0; i-- )
        {
            cleanup.get( i ).run();
        }
        fixture.close();
    }

    /**
     * Registers the extension and records the matching unregister call, so tearDown can leave the
     * shared plug-in manager as it was.
     */
    private static <T> void register( Class<T> type, T extension )
    {
        ServerPluginManager.getInstance().register( type, extension );
        cleanup.add( () -> ServerPluginManager.getInstance().unregister( type, extension ) );
    }

    private static void setGroup( UserAccount user, int group )
    {
        // Only the group field is put, so updateUserData changes that field alone.
        MutableUserData data = new MutableUserData();
        data.put( HDUsersAndGroups.FIELD_GROUP_ID, Integer.valueOf( group ) );
        UserManager.getInstance().updateUserData( user.getID(), data );
    }

    /**
     * The ticket is created while the creator is the current user, so the creator's rights and
     * defaults apply. Owner and resource are set only when a resource is given. With sharedWith,
     * the ticket grants additional access to that single user and to no groups.
     */
    private static int create( UserAccount creator, UserAccount owner, String subject, GUID resource, GUID sharedWith )
    {
        MutableTicketData data = new MutableTicketData();
        data.put( Tickets.FIELD_SUBJECT, subject );
        if( resource != null )
        {
            data.put( Tickets.FIELD_OWNER_GUID, owner.getID() );
            data.put( Tickets.FIELD_RESOURCE_GUID, resource );
        }
        if( sharedWith != null )
        {
            data.put( Tickets.FIELD_ADDITIONAL_ACCESS, new TicketAdditionalAccessValue( Set.of( new Hash( Type.user, sharedWith ) ), Collections.emptySet() ) );
        }
        try( UserAccountScope scope = UserAccountScope.create( creator.getID() ) )
        {
            return TicketManager.getManipulator().createTicket( ReaStepTextVO.of( "text", false ), data, null, null ).getID();
        }
    }

    private static Set<Integer> search( String phrase )
    {
        IndexSearchEngine<Integer> engine = TicketManager.getReader().getSearchEngine();
        // No user scope is opened, so the phrase is run against the index as it is, without
        // per-user resolution.
        return engine.simpleSearch( new TextSearchCommandBuilder( engine, phrase ).build( LOCALE ) );
    }

    /**
     * @return the tickets of the view for the user, null if the view gives no command
     */
    private static Set<Integer> list( UserAccount user, String viewID )
    {
        return list( user, views.createSearchCommand( user.getID(), viewID, LOCALE ) );
    }

    private static Set<Integer> list( UserAccount user, SearchCommand command )
    {
        // user is not used for the search; a null command, which a view gives when it does not
        // apply to the user, gives null instead of an empty set.
        return command == null ? null : TicketManager.getReader().getSearchEngine().simpleSearch( command );
    }

    @Test
    void newChangedAndDeletedTicketsAreFoundByPhrase() throws Exception
    {
        // Status 100 is the status of a newly created ticket here, which the status phrase below
        // checks.
        int id = create( fixture.supporter, fixture.enduser, "Scanner jammed", fixture.resourceGuid(), null );
        assertEquals( Set.of( id ), search( "scanner" ) );
        assertTrue( search( "statusid:100" ).contains( id ) );
        // Owner phrases match by name, so the enduser2 name must not match a ticket owned by the
        // fixture's end user.
        assertTrue( search( "ownerid:Eddy" ).contains( id ) );
        assertFalse( search( "ownerid:Erin" ).contains( id ) );
        assertEquals( Set.of( id ), search( "ticketid:" + id ) );

        // closed: found by its new status only
        try( UserAccountScope scope = UserAccountScope.create( fixture.supporter.getID() ) )
        {
            // Action 2 closes the ticket and moves it to status 300, and the index must drop its
            // entry for status 100.
            TicketManager.getManipulator().applyAction( id, new MutableReaStepData(), ReaStepTextVO.of( "done", false ), ActionManager.getInstance().get( 2 ),
                                                        ExtensionArguments.create() );
        }
        assertTrue( search( "statusid:300" ).contains( id ) );
        assertFalse( search( "statusid:100" ).contains( id ) );

        // deleted: gone
        TicketManipulatorBackdoor.getBackdoor().updateTicketAndUpdateSearchIndexAfterwardsAndSendEvent( id, () -> {
            try( Connection con = fixture.db.getFactory().getConnection(); Statement st = con.createStatement() )
            {
                st.executeUpdate( "DELETE FROM tblRealisierung WHERE OrgBunID = " + id );
                st.executeUpdate( "DELETE FROM tblBuendel WHERE BunID = " + id );
                return Integer.valueOf( st.executeUpdate( "DELETE FROM tblAuftraege WHERE AufID = " + id ) );
            }
        } );
        assertEquals( Set.of(), search( "scanner" ) );
    }

    @Test
    void standardViewsListTheTicketsOfEachUser()
    {
        UserAccount supporter = fixture.supporter;
        UserAccount enduser = fixture.enduser;
        // The end user owns inquiry and inResource; the supporter owns nothing, so mytickets is
        // empty for him.
        assertEquals( Set.of( inquiry, inResource ), list( enduser, "mytickets" ) );
        assertEquals( Set.of(), list( supporter, "mytickets" ) );

        // inquiry has no resource and is therefore not open in any resource, so it appears only in
        // the inquiry view. The supporter sees his own resource plus the ticket shared with him.
        // The dispatcher, with resource read rights, sees all three tickets that have a resource.
        assertEquals( Set.of( inResource ), list( enduser, "opentickets" ) );
        assertEquals( Set.of( inResource, shared ), list( supporter, "opentickets" ) );
        assertEquals( Set.of( inResource, shared, notShared ), list( dispatcher, "opentickets" ) );

        // notShared is left out because its additional access is empty; the dispatcher created
        // shared but is not in its access set.
        assertEquals( Set.of( shared ), list( supporter, "sharedWithMe" ) );
        assertEquals( Set.of(), list( dispatcher, "sharedWithMe" ) );
        assertEquals( Set.of( inquiry ), list( dispatcher, "inquiry" ) );

        // The dispatcher supervises teamA and teamB, which hold both end users, so all four
        // tickets fall under him.
        assertEquals( Set.of( inquiry, inResource, shared, notShared ), list( dispatcher, "supervisor" ) );
        // nothing supervised: no command, and the view is not listed
        assertNull( list( supporter, "supervisor" ) );
        // The supervisor view must also be missing from the list the client shows;
        // globalticketsearch is expected among the listed views although this class registers no
        // factory for it.
        List<String> listed = views.getTicketViews( supporter.getID(), LOCALE ).stream().map( TicketViewFactory::getID ).collect( Collectors.toList() );
        assertTrue( listed.containsAll( List.of( "mytickets", "opentickets", "sharedWithMe", "globalticketsearch" ) ), listed.toString() );
        assertFalse( listed.contains( "supervisor" ) );
    }

    @Test
    void customViewIsStoredAsJsonAndRestrictedByTheGlobalSearchScope()
    {
        // A personal view whose search phrase is printer; it matches inquiry and notShared by
        // subject.
        CustomTicketViewDefinition printers = new CustomTicketViewDefinition( "printers", null, "Printers", null, "printer", null, null, null );
        views.saveCustomView( fixture.enduser.getID(), printers );
        // Personal views are stored as JSON in the user's ticket view field, so the stored text
        // contains the quoted view ID.
        assertTrue( UserManager.getInstance().getUserAccount( fixture.enduser.getID() ).getValue( TicketViewManager.TICKET_VIEW_USERFIELD ).contains( "\"printers\"" ) );

        // read back by another manager
        TicketViewManagerImpl other = new TicketViewManagerImpl();
        List<CustomTicketViewDefinition> read = other.getCustomViews( fixture.enduser.getID() );
        assertEquals( 1, read.size() );
        assertEquals( "Printers", read.get( 0 ).getDisplayName() );
        assertEquals( "myviews", read.get( 0 ).getCategoryKey() );
        // the end user sees his own printer ticket only, the dispatcher both with the same view for all users
        assertEquals( Set.of( inquiry ), list( fixture.enduser, other.createSearchCommand( fixture.enduser.getID(), "printers", LOCALE ) ) );
        // A global view for all users with the same phrase, saved under the ID allprinters.
        views.saveGlobalView( CustomTicketViewDefinition.createGlobalView( "printer", null, List.of( UsersAndGroups.GROUPID_ALLUSERS ), "allprinters" ) );
        assertEquals( Set.of( inquiry, notShared ), list( dispatcher, "allprinters" ) );
        assertEquals( Set.of( inquiry ), list( fixture.enduser, "allprinters" ) );
        // printers belongs only to the end user, so no command is built for another user.
        assertNull( views.createSearchCommand( dispatcher.getID(), "printers", LOCALE ) );
    }

    @Test
    void resourceAndSupervisorSubViewsListTheTicketsOfTheirGroup()
    {
        // An empty phrase grouped by resource for all users; the sub views are then derived from
        // the resources of the tickets each user sees.
        views.saveGlobalView( CustomTicketViewDefinition.createGlobalView( "", ResourceSubViewGrouping.INSTANCE, List.of( UsersAndGroups.GROUPID_ALLUSERS ) ) );
        GUID supporter = fixture.supporter.getID();
        // The supporter is made the current user while the sub views are listed and their commands
        // built.
        try( UserAccountScope scope = UserAccountScope.create( supporter ) )
        {
            // his resource and the resource of the ticket shared with him, by name
            List<TicketViewFactory> resources = views.getSubViews( supporter, "resourceid", LOCALE );
            // Sorted by display name, resource2 comes before the supporter's own resource.
            assertEquals( List.of( fixture.resource2.getDisplayName(), fixture.resource.getDisplayName() ),
                          resources.stream().map( TicketViewFactory::getDisplayName ).collect( Collectors.toList() ) );
            assertEquals( Set.of( inResource ), list( fixture.supporter, views.createSearchCommand( supporter, "resourceid", fixture.resourceGuid().toString(), LOCALE ) ) );
            assertEquals( Set.of( shared ), list( fixture.supporter, views.createSearchCommand( supporter, "resourceid", fixture.resource2.getID().toString(), LOCALE ) ) );
        }

        // one sub view per supervised group; by the client's id and by the sub view itself
        List<TicketViewFactory> teams = views.getSubViews( dispatcher.getID(), "supervisor", LOCALE );
        assertEquals( List.of( "Team A", "Team B" ), teams.stream().map( TicketViewFactory::getDisplayName ).collect( Collectors.toList() ) );
        // A sub view can be addressed by the client through the team ID as a string, or used
        // directly as the factory returned by getSubViews; teams.get(1) is Team B.
        assertEquals( Set.of( inquiry, inResource ), list( dispatcher, views.createSearchCommand( dispatcher.getID(), "supervisor", String.valueOf( teamA ), LOCALE ) ) );
        assertEquals( Set.of( shared, notShared ), list( dispatcher, teams.get( 1 ).createSearchCommand( dispatcher.getID(), LOCALE, null ) ) );
    }

    @Test
    void supervisorSubViewReplacesTheMarkerAndAnOwnerInCondition()
    {
        // The StartsWith condition with an empty value is the marker the grouping replaces. The IN
        // condition already limits the owner to the end user.
        SearchCommand command = new SearchCommand( new SearchCondition( "ownerid", StartsWith, "" ), new SearchCondition( "ownerid", IN, Set.of( fixture.enduser.getID() ) ) );
        SupervisorSubViewGrouping.INSTANCE.patchSearchCommand( Integer.valueOf( teamA ), command, dispatcher.getID() );
        // After patching for teamA, the command returns the two tickets of the teamA end user.
        assertEquals( Set.of( inquiry, inResource ), list( dispatcher, command ) );
    }

    private static void setStatus( int ticketId, int status ) throws Exception
    {
        // Changes the status by SQL inside the backdoor so the index is updated and an event sent,
        // as a status change through the manager would.
        TicketManipulatorBackdoor.getBackdoor().updateTicketAndUpdateSearchIndexAfterwardsAndSendEvent( ticketId, () -> {
            try( Connection con = fixture.db.getFactory().getConnection(); Statement st = con.createStatement() )
            {
                return Integer.valueOf( st.executeUpdate( "UPDATE tblBuendel SET Status = " + status + " WHERE BunID = " + ticketId ) );
            }
        } );
    }

    @Test
    void openTicketsLeaveOutResubmissionsOnlyWhenConfigured() throws Exception
    {
        // Status 150 stays in the open view until TICKETVIEW_HIDE_REMINDER is set, as the two
        // assertions below show.
        setStatus( inResource, 150 );
        try
        {
            assertEquals( Set.of( inResource, shared ), list( fixture.supporter, "opentickets" ) );
            ConfigurationManager.getInstance().getCurrent().put( HDConfigKeys.TICKETVIEW_HIDE_REMINDER, "true" );
            assertEquals( Set.of( shared ), list( fixture.supporter, "opentickets" ) );
        }
        finally
        {
            // Restores the setting and status 100 even when an assertion fails, because inResource
            // and the configuration are shared with the other tests.
            ConfigurationManager.getInstance().getCurrent().put( HDConfigKeys.TICKETVIEW_HIDE_REMINDER, "false" );
            setStatus( inResource, 100 );
        }
    }

    @Test
    void ticketTagPhrasesAreResolvedForTheCurrentUser()
    {
        // myresourceid is resolved to the resources of the current user: the supporter's resource
        // holds inResource, and the dispatcher has no resource, so his search finds nothing.
        assertEquals( Set.of( inResource ), searchAs( fixture.supporter, "tickettags2:myresourceid" ) );
        assertEquals( Set.of(), searchAs( dispatcher, "tickettags2:myresourceid" ) );
    }

    private static Set<Integer> searchAs( UserAccount user, String genericPhrase )
    {
        IndexSearchEngine<Integer> engine = TicketManager.getReader().getSearchEngine();
        try( UserAccountScope scope = UserAccountScope.create( user.getID() ) )
        {
            // The generic locale lets the tag be written with its language-independent name; the
            // scope supplies the user that the tag is resolved for.
            return engine.simpleSearch( new TextSearchCommandBuilder( engine, genericPhrase ).buildWithGenericLocale() );
        }
    }
}
