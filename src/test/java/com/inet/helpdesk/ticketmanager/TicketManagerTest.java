/*
 * Exercises the ticket manager as TicketManagerFixture registers it: creating tickets, applying
 * actions, mandatory fields, read access to steps and texts, duplicate-text marking, ticket
 * occupancy, ITIL links and the new-ticket trigger. One fixture is built before all tests and
 * closed after them, so every test shares its database, users, resources and event list and
 * creates its own tickets. Helpers create tickets as the end user or the supporter and apply
 * actions inside a UserAccountScope. count() reads single numbers straight from the database to
 * check what was stored.
 */
package com.inet.helpdesk.ticketmanager;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.inet.config.ConfigurationManager;
import com.inet.error.PersistenceException;
import com.inet.field.SelectOption;
import com.inet.helpdesk.core.ticketmanager.fielddefinitions.TicketFieldDefinitionResourceId;
import com.inet.helpdesk.core.ticketmanager.ui.model.SelectEditDefinition;
import com.inet.usersandgroups.api.groups.MutableUserGroupData;
import com.inet.usersandgroups.api.groups.UserGroupInfo;
import com.inet.usersandgroups.api.groups.UserGroupManager;
import com.inet.helpdesk.TestDatabase;
import com.inet.helpdesk.config.HDConfigKeys;
import com.inet.helpdesk.core.data.ItilLinkManager;
import com.inet.helpdesk.core.ticketmanager.model.events.domain.TicketEventListener;
import com.inet.helpdesk.data.itil.GeneratedAttributeItilCountEventListener;
import com.inet.helpdesk.data.itil.ItilChangedTicketEventListener;
import com.inet.helpdesk.data.itil.ItilLinkManagerImpl;
import com.inet.plugin.ServerPluginManager;
import com.inet.helpdesk.core.data.TicketAccessInfo;
import com.inet.helpdesk.core.data.TicketAccessInformationsProvider;
import com.inet.helpdesk.core.ticketmanager.ExtensionArguments;
import com.inet.helpdesk.core.ticketmanager.fields.action.ActionManager;
import com.inet.helpdesk.core.ticketmanager.model.MutableReaStepData;
import com.inet.helpdesk.core.ticketmanager.model.argcontainers.DuplicateRange;
import com.inet.helpdesk.core.ticketmanager.model.events.domain.ChangedTicketVO;
import com.inet.helpdesk.usersandgroups.HDUsersAndGroups;
import com.inet.permissions.AccessDeniedException;
import com.inet.helpdesk.core.ticketmanager.TicketManager;
import com.inet.helpdesk.core.ticketmanager.model.MutableTicketData;
import com.inet.helpdesk.core.ticketmanager.model.ReaStepTextVO;
import com.inet.helpdesk.core.ticketmanager.model.ReaStepVO;
import com.inet.helpdesk.core.ticketmanager.model.TicketVO;
import com.inet.helpdesk.core.ticketmanager.model.Tickets;
import com.inet.helpdesk.ticketmanager.internal.MandatoryFieldsManagerImpl;
import com.inet.usersandgroups.api.FieldValidationException;
import com.inet.usersandgroups.api.user.UserAccountScope;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import srv.automatic.trigger.TriggerHandler;
import srv.controller.TicketAccessController;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The jobs of the ticket manager, through {@link TicketManager} as the plug-in registers it, against MariaDB.
 */
class TicketManagerTest
{
    /**
     * The schema name passed to the fixture and used in the raw SQL statements; both uses have to
     * stay the same.
     */
    private static final String         DB = "hd_test_tm_manager";

    private static TicketManagerFixture fixture;

    @BeforeAll
    static void setUp() throws Exception
    {
        fixture = new TicketManagerFixture( DB );
    }

    @AfterAll
    static void tearDown() throws Exception
    {
        fixture.close();
    }

    /**
     * Returns the first column of the first row, as for COUNT(*) or ItiCount; the query has to
     * return at least one row.
     */
    private static int count( String sql ) throws Exception
    {
        try( Connection con = fixture.db.getFactory().getConnection(); Statement st = con.createStatement(); ResultSet rs = st.executeQuery( sql ) )
        {
            rs.next();
            return rs.getInt( 1 );
        }
    }

    /**
     * Creates the ticket as the end user with category 3, which the fixture seeds, so it still
     * succeeds when the category is mandatory; the scope lasts only for the create call.
     */
    private static TicketVO createAsEnduser( String subject, String text )
    {
        MutableTicketData data = new MutableTicketData();
        data.put( Tickets.FIELD_SUBJECT, subject );
        data.put( Tickets.FIELD_CUSTOM_1, "room 12" );
        data.put( Tickets.FIELD_CATEGORY_ID, Integer.valueOf( 3 ) );
        try( UserAccountScope scope = UserAccountScope.create( fixture.enduser.getID() ) )
        {
            return TicketManager.getManipulator().createTicket( ReaStepTextVO.of( text, false ), data, null, null );
        }
    }

    @Test
    void createdTicketIsStoredAndReadBackWithItsFirstStep() throws Exception
    {
        TicketVO ticket = createAsEnduser( "Printer broken", "The printer on floor 2 does not print." );

        assertEquals( 1, count( "SELECT COUNT(*) FROM tblAuftraege WHERE AufID = " + ticket.getID() + " AND DerBetreff = 'Printer broken'" ) );
        assertEquals( 1, count( "SELECT COUNT(*) FROM tblBuendel WHERE BunID = " + ticket.getID() + " AND BunFeld1 = 'room 12'" ) );
        // The first step is stored with action 4, the fixture's New action.
        assertEquals( 1, count( "SELECT COUNT(*) FROM tblRealisierung WHERE OrgBunID = " + ticket.getID() + " AND AktID = 4" ) );

        TicketVO read = TicketManager.getReaderForSystem().getTicket( ticket.getID() );
        assertEquals( "Printer broken", read.getSubject() );
        assertEquals( "room 12", read.getCustom1() );
        assertEquals( fixture.enduser.getID(), read.getOwnerID() );
        // Priority 1 is the default the fixture writes into tblOptionen.
        assertEquals( 1, read.getPriorityID() );
        // The end user's ticket has no resource and stays an inquiry, unlike the supporter's
        // tickets in the action test.
        assertTrue( read.isInquiry() );
        List<ReaStepVO> steps = TicketManager.getReaderForSystem().getReaStepsForTicket( ticket.getID() );
        assertEquals( 1, steps.size() );
        assertEquals( read.getInitialReaStepID(), steps.get( 0 ).getID() );
        assertEquals( "The printer on floor 2 does not print.", TicketManager.getReaderForSystem().getReaStepText( steps.get( 0 ).getID() ).getText() );
    }

    @Test
    void idOfAFailedCreationIsNotHandedOutAgain() throws Exception
    {
        int last = createAsEnduser( "Before the gap", "text" ).getID();
        // another writer has stored a bundle under the next id
        TestDatabase.execute( "INSERT INTO " + DB + ".tblBuendel ( BunID, Status ) VALUES ( " + ( last + 1 ) + ", 0 )" );
        // The next id is already taken, so creating the ticket fails with a PersistenceException.
        assertThrows( PersistenceException.class, () -> createAsEnduser( "Duplicate", "text" ) );
        // The failed id last + 1 is skipped: if last is 10, the next ticket gets 12.
        assertEquals( last + 2, createAsEnduser( "After the gap", "text" ).getID() );
    }

    @Test
    void resourceFoundBySearchIsOfferedBelowItsParent()
    {
        MutableUserGroupData data = new MutableUserGroupData();
        // 6999 is below the counter start of 7000, so it cannot equal an id that incrementAndGet
        // hands out.
        data.put( HDUsersAndGroups.RES_FIELD_ID, Integer.valueOf( 6999 ) );
        // Created as a child of the fixture's resource, so the search result can show the
        // hierarchy.
        UserGroupInfo printers = UserGroupManager.getInstance().createGroup( HDUsersAndGroups.RESOURCE, "Printers", fixture.resource.getID(), data, Collections.emptySet() );
        try
        {
            // Searches for "printers" in lowercase; only the group named "Printers" matches the
            // text.
            List<SelectOption<String>> options = ( (SelectEditDefinition)new TicketFieldDefinitionResourceId( 0 ).getEditDefinition() ).getSelectOptions( null, "printers", 10, 0 ).getOptions();
            // The options are the empty choice, then the parent, then the match, so the match
            // brings along its parent even though the parent's name does not match.
            assertEquals( List.of( "", fixture.resource.getDisplayName(), "Printers" ), options.stream().map( SelectOption::getLabel ).collect( Collectors.toList() ) );
        }
        finally
        {
            // Deleted in finally so the group does not show up in the resource searches of other
            // tests.
            UserGroupManager.getInstance().deleteGroup( printers.getID() );
        }
    }

    @Test
    void missingMandatoryFieldIsRefused() throws Exception
    {
        // the category is required from end users
        TestDatabase.execute( "INSERT INTO " + DB + ".tblSettings ( SetID, Selektion, Pflichtfeld ) VALUES ( 15, 1, 0 )" );
        // Needed after each tblSettings change so the manager reads the new rule.
        MandatoryFieldsManagerImpl.settingsCouldHaveChanged();
        try
        {
            MutableTicketData data = new MutableTicketData();
            data.put( Tickets.FIELD_SUBJECT, "No category" );
            // The row count before the attempt; it is compared afterwards to show nothing was
            // stored.
            int before = count( "SELECT COUNT(*) FROM tblAuftraege" );
            try( UserAccountScope scope = UserAccountScope.create( fixture.enduser.getID() ) )
            {
                IllegalArgumentException ex = assertThrows( IllegalArgumentException.class,
                                                            () -> TicketManager.getManipulator().createTicket( ReaStepTextVO.of( "text", false ), data, null, null ) );
                // The expected message uses the English label of the category field.
                assertEquals( Tickets.MSG.getMsg( "error.missingFieldValue", Tickets.FIELD_CATEGORY_ID.getLabel( java.util.Locale.ENGLISH ) ), ex.getMessage() );
            }
            assertEquals( before, count( "SELECT COUNT(*) FROM tblAuftraege" ) );
            // with the category the ticket is created
            assertNotNull( createAsEnduser( "With category", "text" ) );
        }
        finally
        {
            // Deleting all settings rows and refreshing turns the rule off again for the other
            // tests sharing the fixture.
            TestDatabase.execute( "DELETE FROM " + DB + ".tblSettings" );
            MandatoryFieldsManagerImpl.settingsCouldHaveChanged();
        }
    }

    /**
     * Applies an action as the given user with empty step data; optional ticket changes travel in
     * the extension arguments under EXTARG_TICKET_DATA. The tests use the returned value as the
     * new step id.
     */
    private static int apply( com.inet.usersandgroups.api.user.UserAccount user, int ticketId, int actionId, String text, MutableTicketData changes )
    {
        ExtensionArguments args = ExtensionArguments.create();
        if( changes != null )
        {
            args.put( ExtensionArguments.EXTARG_TICKET_DATA, changes );
        }
        try( UserAccountScope scope = UserAccountScope.create( user.getID() ) )
        {
            return TicketManager.getManipulator().applyAction( ticketId, new MutableReaStepData(), ReaStepTextVO.of( text, false ),
                                                               ActionManager.getInstance().get( actionId ), args );
        }
    }

    /**
     * Creates the ticket as the supporter, with the end user as owner and the fixture's first
     * resource, which the supporter belongs to.
     */
    private static TicketVO createAsSupporter( String subject, String text )
    {
        MutableTicketData data = new MutableTicketData();
        data.put( Tickets.FIELD_SUBJECT, subject );
        data.put( Tickets.FIELD_OWNER_GUID, fixture.enduser.getID() );
        data.put( Tickets.FIELD_RESOURCE_GUID, fixture.resourceGuid() );
        try( UserAccountScope scope = UserAccountScope.create( fixture.supporter.getID() ) )
        {
            return TicketManager.getManipulator().createTicket( ReaStepTextVO.of( text, false ), data, null, null );
        }
    }

    @Test
    void actionsAddStepsAndChangeTheStatusAndAreCheckedByTheRules() throws Exception
    {
        TicketVO ticket = createAsSupporter( "Mail down", "No mail since 8:00." );
        // a supporter's ticket with a resource is dispatched at once
        assertFalse( ticket.isInquiry() );
        assertEquals( 100, ticket.getStatusID() );
        // Cleared so that only the events of the close below are counted.
        fixture.events.clear();

        // Action 2 is Close; the returned step id is used to read the step back.
        int closeStep = apply( fixture.supporter, ticket.getID(), 2, "Works again.", null );
        TicketVO closed = TicketManager.getReaderForSystem().getTicket( ticket.getID() );
        assertEquals( 300, closed.getStatusID() );
        assertNotNull( closed.getAttribute( Tickets.ATTRIBUTE_CLOSE_DATE ) );
        assertEquals( 2, TicketManager.getReaderForSystem().getReaStep( closeStep ).getActionID() );
        assertEquals( 1, count( "SELECT COUNT(*) FROM tblRealisierung WHERE ReaID = " + closeStep + " AND was = 'Works again.'" ) );
        // One listener call for the close, holding the states before and after.
        assertEquals( 1, fixture.events.size() );
        ChangedTicketVO change = fixture.events.get( 0 ).get( 0 );
        assertEquals( 100, change.getTicketBefore().getStatusID() );
        assertEquals( 300, change.getTicketAfter().getStatusID() );

        // closing a closed ticket is refused and changes nothing
        IllegalArgumentException refused = assertThrows( IllegalArgumentException.class, () -> apply( fixture.supporter, ticket.getID(), 2, "", null ) );
        assertEquals( Tickets.MSG.getMsg( "actionchecker.ticketAlreadyClosedOrDeleted", Integer.valueOf( ticket.getID() ) ), refused.getMessage() );
        // A refused action sends no event.
        assertEquals( 1, fixture.events.size() );

        // Reactivate (-2) brings the status back to 100 and clears the close date.
        apply( fixture.supporter, ticket.getID(), -2, "", null );
        TicketVO reopened = TicketManager.getReaderForSystem().getTicket( ticket.getID() );
        assertEquals( 100, reopened.getStatusID() );
        assertNull( reopened.getAttribute( Tickets.ATTRIBUTE_CLOSE_DATE ) );

        // the owner may not forward, the supporter may
        MutableTicketData forward = MutableTicketData.ofSingle( Tickets.FIELD_RESOURCE_GUID, fixture.resource2.getID() );
        assertThrows( AccessDeniedException.class, () -> apply( fixture.enduser, ticket.getID(), 8, "", forward ) );
        apply( fixture.supporter, ticket.getID(), 8, "For the second level.", forward );
        // The ticket reports the group GUID, while tblAuftraege holds the second resource's
        // numeric id.
        assertEquals( fixture.resource2.getID(), TicketManager.getReaderForSystem().getTicket( ticket.getID() ).getResourceID() );
        assertEquals( 1, count( "SELECT COUNT(*) FROM tblAuftraege WHERE AufID = " + ticket.getID() + " AND ResID = " + fixture.resource2.getValue( HDUsersAndGroups.RES_FIELD_ID ) ) );
    }

    @Test
    void actionWithAValueTheFieldRefusesChangesNothing() throws Exception
    {
        TicketVO ticket = createAsSupporter( "Fan loud", "The fan is loud." );
        int steps = count( "SELECT COUNT(*) FROM tblRealisierung WHERE OrgBunID = " + ticket.getID() );
        // Priority 99 is not seeded, so field validation refuses it.
        MutableTicketData unknown = MutableTicketData.ofSingle( Tickets.FIELD_PRIORITY_ID, Integer.valueOf( 99 ) );
        assertThrows( FieldValidationException.class, () -> apply( fixture.supporter, ticket.getID(), 1, "x", unknown ) );
        // Neither the priority nor the number of steps changed, so the validation failure leaves
        // no partial write.
        assertEquals( 1, count( "SELECT COUNT(*) FROM tblAuftraege WHERE AufID = " + ticket.getID() + " AND PriID = 1" ) );
        assertEquals( steps, count( "SELECT COUNT(*) FROM tblRealisierung WHERE OrgBunID = " + ticket.getID() ) );
    }

    @Test
    void stepsAndTextsAreReadOnlyWithReadAccess()
    {
        TicketVO ticket = createAsSupporter( "VPN", "The VPN drops every hour." );
        // Action 3 is the internal Note and action 1 a plain Comment; the note's id is lower than
        // the comment's.
        int note = apply( fixture.supporter, ticket.getID(), 3, "Internal: router firmware?", null );
        int comment = apply( fixture.supporter, ticket.getID(), 1, "Please restart the client.", null );

        try( UserAccountScope scope = UserAccountScope.create( fixture.enduser.getID() ) )
        {
            assertTrue( TicketManager.getTicketPermissionChecker().checkCurrentUserCanReadTicket( ticket.getID() ) );
            // getReader() answers for the current user, unlike getReaderForSystem(); the filter
            // below keeps only ids from the note on, which drops the initial step.
            List<ReaStepVO> steps = TicketManager.getReader().getReaStepsForTicket( ticket.getID(), null );
            // the owner does not see the internal note
            assertEquals( List.of( comment ), steps.stream().map( ReaStepVO::getID ).filter( id -> id.intValue() >= note ).collect( java.util.stream.Collectors.toList() ) );
            assertEquals( "Please restart the client.", TicketManager.getReader().getReaStepText( comment ).getText() );
            // A text the user may not see comes back as null, not as an exception.
            assertNull( TicketManager.getReader().getReaStepText( note ) );
        }
        try( UserAccountScope scope = UserAccountScope.create( TicketManagerFixture.createUser( "Stranger" ).getID() ) )
        {
            assertFalse( TicketManager.getTicketPermissionChecker().checkCurrentUserCanReadTicket( ticket.getID() ) );
            // A stranger gets null, an empty list and null, with no AccessDeniedException.
            assertNull( TicketManager.getReader().getTicket( ticket.getID() ) );
            assertTrue( TicketManager.getReader().getReaStepsForTicket( ticket.getID(), null ).isEmpty() );
            assertNull( TicketManager.getReader().getReaStepText( comment ) );
        }
        try( UserAccountScope scope = UserAccountScope.create( fixture.supporter.getID() ) )
        {
            // Supporters do see the internal note.
            assertEquals( "Internal: router firmware?", TicketManager.getReader().getReaStepText( note ).getText() );
        }
    }

    @Test
    void repeatedTextOfAnEarlierStepIsMarked()
    {
        // The quote is the whole initial step, line breaks included.
        String quoted = "The backup job failed with code 17.\nIt stopped at the tape drive.\n";
        TicketVO ticket = createAsSupporter( "Backup", quoted );
        int answer = apply( fixture.supporter, ticket.getID(), 1, "We changed the tape.\n", null );
        // "Still broken:\n" is 14 characters, so the repeated quote starts at offset 14 in the
        // reply.
        int reply = apply( fixture.supporter, ticket.getID(), 1, "Still broken:\n" + quoted, null );

        ReaStepVO step = TicketManager.getReaderForSystem().getReaStep( reply );
        List<DuplicateRange> ranges = step.getValue( ReaStepVO.FIELD_DUPLICATED_CONTENT );
        assertEquals( 1, ranges.size() );
        String text = "Still broken:\n" + quoted;
        // from and to are offsets into the reply text: here 14 and 14 + quoted.length().
        assertEquals( quoted, text.substring( ranges.get( 0 ).getFrom(), ranges.get( 0 ).getTo() ) );
        // The range names the step it repeats, the initial step; the answer step is not listed
        // because it does not hold the quoted text.
        assertEquals( java.util.Set.of( ticket.getInitialReaStepID() ), ranges.get( 0 ).getIds() );
        // a text that repeats nothing gets no ranges
        assertNull( TicketManager.getReaderForSystem().getReaStep( answer ).getValue( ReaStepVO.FIELD_DUPLICATED_CONTENT ) );
    }

    @Test
    void occupancyKeepsOneWriterAndTheReadersUntilTheyLeave()
    {
        TicketVO ticket = createAsSupporter( "Phone", "The phone rings without a caller." );
        // A new controller per test, so no occupancy from other tests is seen.
        TicketAccessController controller = new TicketAccessController();
        List<TicketAccessInformationsProvider.TicketAccessChangedEvent> changes = new java.util.ArrayList<>();
        controller.addTicketAccessChangedListener( changes::add );

        try( UserAccountScope scope = UserAccountScope.create( fixture.enduser.getID() ) )
        {
            // The owner opens the ticket for reading under the session id "owner-browser".
            controller.accessTicketRead( "owner-browser", ticket.getID() );
        }
        try( UserAccountScope scope = UserAccountScope.create( fixture.supporter.getID() ) )
        {
            // The first writer gets write access.
            assertTrue( controller.accessTicketWrite( "support-desk", ticket.getID() ) );
        }
        TicketAccessInfo info = controller.getTicketAccessInfo( ticket.getID() );
        assertEquals( fixture.supporter.getID(), info.getWriteSession().getUser() );
        assertEquals( List.of( fixture.enduser.getID() ), info.getReadSessions().stream().map( TicketAccessInfo.TicketAccessor::getUser ).collect( java.util.stream.Collectors.toList() ) );
        assertTrue( controller.getTicketAccessInformations( ticket.getID() ).isInTicket( info.getWriteSession().getSessionID() ) );
        // One change event for the read and one for the write.
        assertEquals( 2, changes.size() );
        // while the supporter writes, the owner may only read
        try( UserAccountScope scope = UserAccountScope.create( fixture.enduser.getID() ) )
        {
            // A second writer is refused while a write session exists.
            assertFalse( controller.accessTicketWrite( "owner-browser", ticket.getID() ) );
        }

        // Leaving under the writer's session id frees the write slot but keeps the owner's read
        // session.
        controller.leaveTickets( "support-desk", ticket.getID() );
        assertNull( controller.getTicketAccessInfo( ticket.getID() ).getWriteSession() );
        try( UserAccountScope scope = UserAccountScope.create( fixture.enduser.getID() ) )
        {
            // With the slot free, the owner's session can take write access.
            assertTrue( controller.accessTicketWrite( "owner-browser", ticket.getID() ) );
        }
        // Leaves every ticket of that session; with no sessions left the ticket has no access info
        // at all, and the last event carries null.
        controller.leaveAllTickets( "owner-browser" );
        assertNull( controller.getTicketAccessInfo( ticket.getID() ) );
        assertNull( changes.get( changes.size() - 1 ).getAccessInfo() );
    }

    @Test
    void readersWithoutAWriterAreEachListed()
    {
        TicketVO ticket = createAsSupporter( "Fax", "No tone." );
        TicketAccessController controller = new TicketAccessController();
        try( UserAccountScope scope = UserAccountScope.create( fixture.enduser.getID() ) )
        {
            controller.accessTicketRead( "owner", ticket.getID() );
        }
        try( UserAccountScope scope = UserAccountScope.create( fixture.supporter.getID() ) )
        {
            controller.accessTicketRead( "desk", ticket.getID() );
        }
        // The readers are listed in the order they opened the ticket, owner first.
        assertEquals( List.of( fixture.enduser.getID(), fixture.supporter.getID() ),
                      controller.getUsersInTicket( ticket.getID() ).stream().map( u -> u.getID() ).collect( java.util.stream.Collectors.toList() ) );
    }

    @Test
    void readingBySupporterMarksAnUnreadTicketAsRead()
    {
        TicketVO ticket = createAsSupporter( "Screen", "Flickers." );
        TicketAccessController controller = new TicketAccessController();
        try( UserAccountScope scope = UserAccountScope.create( fixture.enduser.getID() ) )
        {
            controller.accessTicketRead( "owner", ticket.getID() );
        }
        // The owner's read leaves the status at 100.
        assertEquals( 100, TicketManager.getReaderForSystem().getTicket( ticket.getID() ).getStatusID() );
        try( UserAccountScope scope = UserAccountScope.create( fixture.supporter.getID() ) )
        {
            controller.accessTicketRead( "desk", ticket.getID() );
        }
        // The supporter's read moves the status from 100 to 103.
        assertEquals( 103, TicketManager.getReaderForSystem().getTicket( ticket.getID() ).getStatusID() );
    }

    @Test
    void itilMasterAndSlavesKeepTheirLinkCount() throws Exception
    {
        // Registered here rather than by the fixture, and unregistered in finally so the other
        // tests run without ITIL links.
        ItilLinkManagerImpl links = new ItilLinkManagerImpl();
        ServerPluginManager.getInstance().register( ItilLinkManager.class, links );
        ItilChangedTicketEventListener itilListener = new ItilChangedTicketEventListener();
        ServerPluginManager.getInstance().register( TicketEventListener.class, itilListener );
        try
        {
            // The test calls connectionCreated() and adds the count listener itself before any
            // link is made.
            links.connectionCreated();
            links.registerListener( new GeneratedAttributeItilCountEventListener() );
            TicketVO master = createAsSupporter( "Outage", "Everything is down." );
            // ITIL type 2 is the fixture's only row with masterTyp 1, which lets this ticket take
            // slaves.
            apply( fixture.supporter, master.getID(), 1, "", MutableTicketData.ofSingle( Tickets.FIELD_ITIL_ID, Integer.valueOf( 2 ) ) );
            TicketVO slave1 = createAsSupporter( "No mail", "" );
            TicketVO slave2 = createAsSupporter( "No web", "" );
            // Cleared so that events.get(0) below is the event list of the link call.
            fixture.events.clear();

            links.linkItilSlavesToItilMaster( master.getID(), java.util.Set.of( slave1.getID(), slave2.getID() ), "sue@example.com" );
            // The master counts its two slaves, and each slave counts its one master.
            assertEquals( 2, links.getItilLinkCount( master.getID() ) );
            assertEquals( 1, links.getItilLinkCount( slave1.getID() ) );
            assertEquals( 2, TicketManager.getReaderForSystem().getTicket( master.getID() ).getAttribute( Tickets.ATTRIBUTE_ITIL_COUNT ) );
            assertEquals( 1, TicketManager.getReaderForSystem().getTicket( slave2.getID() ).getAttribute( Tickets.ATTRIBUTE_ITIL_COUNT ) );
            // the ticket listeners hear the new counts
            ChangedTicketVO masterChange = fixture.events.get( 0 ).stream().filter( c -> c.getTicketID() == master.getID() ).findFirst().get();
            assertEquals( 0, masterChange.getTicketBefore().getAttribute( Tickets.ATTRIBUTE_ITIL_COUNT ) );
            assertEquals( 2, masterChange.getTicketAfter().getAttribute( Tickets.ATTRIBUTE_ITIL_COUNT ) );

            // Removing one slave lowers the master's stored count to 1 and that slave's to 0.
            links.removeLinkFromItilSlaveToItilMaster( slave1.getID() );
            assertEquals( 1, count( "SELECT ItiCount FROM tblAuftraege WHERE AufID = " + master.getID() ) );
            assertEquals( 0, count( "SELECT ItiCount FROM tblAuftraege WHERE AufID = " + slave1.getID() ) );

            // a master that is no master type any more loses its slaves
            apply( fixture.supporter, master.getID(), 1, "", MutableTicketData.ofSingle( Tickets.FIELD_ITIL_ID, Integer.valueOf( 1 ) ) );
            // Type 1 has masterTyp 0, so the change drops the remaining link and tblItilLinks ends
            // up empty.
            assertEquals( 0, links.getItilLinkCount( master.getID() ) );
            assertEquals( 0, count( "SELECT COUNT(*) FROM tblItilLinks" ) );
        }
        finally
        {
            ServerPluginManager.getInstance().unregister( TicketEventListener.class, itilListener );
            ServerPluginManager.getInstance().unregister( ItilLinkManager.class, links );
        }
    }

    @Test
    void newTicketTriggerChangesTheValuesItIsGiven() throws Exception
    {
        // the command as the trigger of new tickets calls it: by name through the connection factory
        com.inet.jj.srv.JJServer server = new com.inet.jj.srv.JJServer( 0, getClass().getClassLoader() );
        // The handler is created with the server before the trigger script is put into the
        // configuration.
        new TriggerHandler( server );
        // The script prefixes VIP subjects, sets priority 2 and fills suppressautomails.
        ConfigurationManager.getInstance().getCurrent().put( HDConfigKeys.TRIGGER_NEW_TICKET,
                                                             "if( BunFeld1 == 'VIP' ) { DerBetreff = '[VIP] ' + DerBetreff; PriID = 2; suppressautomails = 'automails'; }" );
        try( Connection con = fixture.db.getFactory().getConnection();
                        java.sql.CallableStatement st = new com.inet.helpdesk.data.ConnectionFactoryImpl( server ).getCallableStatement( "ExecuteNewTrigger", con ) )
        {
            // Putting the config key is enough for the handler to hold a trigger under key 4.
            assertTrue( TriggerHandler.getTrigger( 4 ) != null );
            st.setObject( "DerBetreff", "Printer broken" );
            st.setObject( "PriID", Integer.valueOf( 1 ) );
            st.setObject( "ItiID", Integer.valueOf( 0 ) );
            st.setObject( "BunFeld1", "VIP" );
            st.setObject( "suppressaction", "" );
            // The asserted values show that column 11 carries the changed subject and column 5 the
            // new priority 2, while the ITIL id 0 and BunFeld1 come back unchanged.
            ResultSet rs = st.executeQuery();
            assertTrue( rs.next() );
            assertEquals( "[VIP] Printer broken", rs.getObject( 11 ) );
            assertEquals( 2, rs.getObject( 5 ) );
            assertEquals( 0, rs.getObject( 3 ) );
            assertEquals( "VIP", rs.getObject( 7 ) );
            assertEquals( "automails", rs.getObject( 13 ) );
        }
        finally
        {
            // Putting an empty script removes the trigger, as the assertion after the block
            // checks.
            ConfigurationManager.getInstance().getCurrent().put( HDConfigKeys.TRIGGER_NEW_TICKET, "" );
        }
        assertNull( TriggerHandler.getTrigger( 4 ) );
    }
}
