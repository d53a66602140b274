/*
 * Integration test that wires the ticket plug-in's parts around the ticket manager, on a MariaDB
 * test database, in setUp: the data connector, timeline, triggers, action extension factories,
 * ITIL link manager, event listeners and veto power. It then drives them through the ticket
 * manager, the desktop client's packet handlers and the bot commands. The register helper records
 * an undo step for each registration in the shared cleanup list, and tearDown runs that list in
 * reverse before closing the fixture. All tests share one database and the static fixture,
 * timeline and occupancy controller, so each test creates its own tickets and checks counts that
 * are tied to those tickets or taken before the change.
 */
package com.inet.helpdesk.ticketmanager;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.inet.config.ConfigurationManager;
import com.inet.helpdesk.TestDatabase;
import com.inet.helpdesk.bot.TicketCreationMultiCommand;
import com.inet.helpdesk.bot.TicketInfoBotCommand;
import com.inet.helpdesk.bot.TicketSearchBotCommand;
import com.inet.helpdesk.config.HDConfigKeys;
import com.inet.helpdesk.core.data.ConnectionFactory;
import com.inet.helpdesk.core.data.ItilLinkManager;
import com.inet.helpdesk.core.data.TicketDataConnector;
import com.inet.helpdesk.core.ticketmanager.ExtensionArguments;
import com.inet.helpdesk.core.ticketmanager.TicketManager;
import com.inet.helpdesk.core.ticketmanager.TicketManagerVetoPower;
import com.inet.helpdesk.core.ticketmanager.TicketManipulatorBackdoor;
import com.inet.helpdesk.core.ticketmanager.extension.TicketActionExtensionFactory;
import com.inet.helpdesk.core.ticketmanager.fields.action.ActionManager;
import com.inet.helpdesk.core.ticketmanager.fields.itil.ItilManager;
import com.inet.helpdesk.core.ticketmanager.model.MutableReaStepData;
import com.inet.helpdesk.core.ticketmanager.model.MutableTicketData;
import com.inet.helpdesk.core.ticketmanager.model.ReaStepTextVO;
import com.inet.helpdesk.core.ticketmanager.model.TicketVO;
import com.inet.helpdesk.core.ticketmanager.model.Tickets;
import com.inet.helpdesk.core.ticketmanager.model.argcontainers.TicketIDs;
import com.inet.helpdesk.core.ticketmanager.model.events.domain.TicketEventListener;
import com.inet.helpdesk.core.ticketmanager.timeline.TimelineDataHandler;
import com.inet.helpdesk.data.ConnectionFactoryImpl;
import com.inet.helpdesk.data.DeleteTicketsImpl;
import com.inet.helpdesk.data.ProcessingImp;
import com.inet.helpdesk.data.ServerDataConnectorImpl;
import com.inet.helpdesk.data.itil.ItilChangedTicketEventListener;
import com.inet.helpdesk.data.itil.ItilLinkManagerImpl;
import com.inet.helpdesk.logging.EventLogTicketEventListener;
import com.inet.helpdesk.servlets.rpc.handler.BundleTicketsHandler;
import com.inet.helpdesk.swing.UpdateTicketLinksImpl;
import com.inet.helpdesk.ticketmanager.adapt.TicketEventToTicketChangeListener;
import com.inet.helpdesk.ticketmanager.extensions.BundleTicketActionExtensionFactory;
import com.inet.helpdesk.ticketmanager.extensions.DeadlineMahnenTicketActionExtensionFactory;
import com.inet.helpdesk.ticketmanager.extensions.UnbundleTicketActionExtensionFactory;
import com.inet.helpdesk.ticketmanager.search.TicketSearchDataCache;
import com.inet.helpdesk.ticketmanager.trigger.StatusAndItilChangeTrigger;
import com.inet.jj.srv.JJServer;
import com.inet.logging.EventLog;
import com.inet.permissions.AccessDeniedException;
import com.inet.plugin.ServerPluginManager;
import com.inet.plugin.veto.VetoPower;
import com.inet.plugin.veto.VetoSemaphore;
import com.inet.plugin.veto.VetoType;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserAccountScope;
import com.inet.usersandgroups.api.user.UserManager;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import srv.automatic.trigger.TriggerHandler;
import srv.controller.MetaController;
import srv.controller.OpenOrderController;
import srv.controller.TicketAccessController;
import srv.controller.ticket.timeline.TimelineDataHandlerImpl;

/**
 * The ticket parts the plug-in registers besides the ticket manager, joined as the plug-in joins them, against MariaDB.
 */
class TicketPluginPartsTest
{
    /**
     * Schema of the test database; direct SQL names tables as DB.table, while count runs
     * unqualified table names through the fixture's connection.
     */
    private static final String         DB      = "hd_test_tg_parts";

    /**
     * Undo steps collected while setting up, run last-first in tearDown so each registration is
     * undone in the opposite order to how it was made.
     */
    private static final List<Runnable> cleanup = new ArrayList<>();

    /**
     * Supplies the test database, the end user and supporter accounts the tests act as, and the
     * resource for new tickets; closed at the very end of tearDown.
     */
    private static TicketManagerFixture fixture;

    /**
     * Kept so the deadline test can reload it and run its deadline checks directly.
     */
    private static TimelineDataHandlerImpl timeline;

    /**
     * The access controller given to the data connector's init; the occupancy test checks that
     * deleting a ticket removes its entry here.
     */
    private static TicketAccessController occupancy;

    @BeforeAll
    static void setUp() throws Exception
    {
        fixture = new TicketManagerFixture( DB );
        // Writes the special actions the tests apply by id (-1 bundle, -13 unbundle, -5 deadline
        // reminder) and ITIL type 3, which the ITIL closing test uses; REPLACE keeps rerunning the
        // action rows from failing on existing keys.
        TestDatabase.execute( "REPLACE INTO " + DB + ".tblAktionen ( AktID, AktBezeichnung, FolgeStatus, Spezial ) VALUES "
            + "( -1, 'Bundle', -1, 4 ), ( -13, 'Unbundle', -1, 4 ), ( -5, 'Deadline reminder', -1, 4 ), ( -35, 'Links', -1, 4 )",
                               "INSERT INTO " + DB + ".tblItil ( ItiID, ItilBezeichnung, masterTyp, protectedContent ) VALUES ( 3, 'Change', 1, 2 )" );
        // Reloads the cached action and ITIL lists so the rows just written can be found, for
        // example through ActionManager.get(-1) in apply.
        ActionManager.getInstance().reloadFromDatabase();
        ItilManager.getInstance().reloadFromDatabase();

        // the server's database gateway with the command of the new-ticket trigger, as the plug-in's connection factory
        JJServer server = new JJServer( 0, TicketPluginPartsTest.class.getClassLoader() );
        server.addUDS( "HDS", null, TestDatabase.SERVER + DB, "root", "" );
        // The trigger handler is built on the server so that
        // newTicketScriptChangesAFieldOfTheNewTicket finds its script run when tickets are
        // created.
        new TriggerHandler( server );
        ServerPluginManager spm = ServerPluginManager.getInstance();
        // The fixture's factory is swapped for one backed by the server. Its re-registration is
        // queued before register queues the removal of the new factory, so the reversed cleanup
        // removes the new one first and restores the fixture's last.
        spm.unregister( ConnectionFactory.class, fixture.db.getFactory() );
        cleanup.add( () -> spm.register( ConnectionFactory.class, fixture.db.getFactory() ) );
        register( ConnectionFactory.class, new ConnectionFactoryImpl( server ) );

        // as the plug-in registers its parts
        NewTicketDataConnectorImpl ticketDataConnector = new NewTicketDataConnectorImpl();
        register( TicketDataConnector.class, ticketDataConnector );
        // The connector's own listener is registered separately from the connector, under the
        // listener type.
        register( TicketEventListener.class, ticketDataConnector.getTicketEventListener() );
        timeline = new TimelineDataHandlerImpl();
        register( TimelineDataHandler.class, timeline );
        // Registers without going through register, so nothing is queued in cleanup; tearDown
        // removes the trigger listener by its type instead.
        StatusAndItilChangeTrigger.registerTriggerAsListener( spm );
        // The unbundle argument key is registered so that unbundle actions can carry a TicketIDs
        // value under it.
        register( ExtensionArguments.ExtArg.class, UnbundleTicketActionExtensionFactory.EXTARG_UNBUNDLE_TICKETS );
        register( TicketActionExtensionFactory.class, new BundleTicketActionExtensionFactory() );
        register( TicketActionExtensionFactory.class, new UnbundleTicketActionExtensionFactory() );
        register( TicketActionExtensionFactory.class, new DeadlineMahnenTicketActionExtensionFactory() );
        // Veto power for the ticket manager's type that hands every check to
        // TicketManager.getVetoPower(); ticketChangesAreVetoedWhileBeingWritten queries it through
        // the static VetoPower.checkForVeto.
        register( VetoPower.class, new VetoPower()
        {
            @Override
            public VetoType getType()
            {
                return TicketManagerVetoPower.TYPE;
            }

            @Override
            public VetoSemaphore checkForVeto()
            {
                return TicketManager.getVetoPower().checkForVeto();
            }
        } );
        ServerDataConnectorImpl serverDataConnector = new ServerDataConnectorImpl( server );
        // Takes whatever ConnectionFactory is registered now, which is the server-backed one from
        // above, because the fixture's was unregistered first.
        ticketDataConnector.setupOnRegister( serverDataConnector, null, null, spm.getSingleInstance( ConnectionFactory.class ) );
        ItilLinkManagerImpl links = new ItilLinkManagerImpl();
        register( ItilLinkManager.class, links );
        register( TicketEventListener.class, new EventLogTicketEventListener() );
        register( TicketEventListener.class, new ItilChangedTicketEventListener() );
        // The timeline is also a ticket event listener, so ticket updates reach its deadline data.
        register( TicketEventListener.class, timeline );
        register( TicketEventListener.class, new TicketEventToTicketChangeListener() );
        // the connection is created, then the plug-in's init
        links.connectionCreated();
        timeline.init();
        serverDataConnector.init();
        // Created here rather than in a test so that the same controller instance handed to init
        // can be inspected later.
        occupancy = new TicketAccessController();
        // The data connector's init runs last, after the links, timeline and server connector have
        // been set up.
        ticketDataConnector.init( UserManager.getInstance(), occupancy, spm );
    }

    @AfterAll
    static void tearDown() throws Exception
    {
        // These listeners are registered without the register helper, so they are removed here by
        // type before the cleanup list runs.
        for( TicketEventListener listener : ServerPluginManager.getInstance().get( TicketEventListener.class ) )
        {
            if( listener instanceof TicketSearchDataCache || listener instanceof StatusAndItilChangeTrigger )
            {
                ServerPluginManager.getInstance().unregister( TicketEventListener.class, listener );
            }
        }
        // Runs backwards so the fixture's own connection factory is re-registered only after every
        // later registration has been undone.
        for( int i = cleanup.size() - 1; i >= 0; i-- )
        {
            cleanup.get( i ).run();
        }
        // The fixture is closed only after all plug-in parts are detached from it.
        fixture.close();
    }

    /**
     * Registers an extension and queues its removal, so every part added this way is undone in
     * tearDown.
     */
    private static <T> void register( Class<T> type, T extension )
    {
        ServerPluginManager.getInstance().register( type, extension );
        cleanup.add( () -> ServerPluginManager.getInstance().unregister( type, extension ) );
    }

    /**
     * Returns the first column of the first row. It is used for COUNT(*) queries, which always
     * return one row, and also to read a single int column such as the DeadLine flag.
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
     * Creates a ticket as the supporter, owned by the end user and assigned to the fixture's
     * resource, with the subject also used as the first step's text. custom1 fills the first
     * custom field, which the new-ticket script test reads; null leaves it empty.
     */
    private static TicketVO create( String subject, String custom1 )
    {
        MutableTicketData data = new MutableTicketData();
        data.put( Tickets.FIELD_SUBJECT, subject );
        data.put( Tickets.FIELD_CUSTOM_1, custom1 );
        data.put( Tickets.FIELD_OWNER_GUID, fixture.enduser.getID() );
        data.put( Tickets.FIELD_RESOURCE_GUID, fixture.resourceGuid() );
        try( UserAccountScope scope = UserAccountScope.create( fixture.supporter.getID() ) )
        {
            return TicketManager.getManipulator().createTicket( ReaStepTextVO.of( subject, false ), data, null, null );
        }
    }

    /**
     * Applies an action by id as the given user, with an empty step and empty text; args may be
     * null when the action needs none.
     */
    private static void apply( UserAccount user, int ticketId, int actionId, ExtensionArguments args )
    {
        try( UserAccountScope scope = UserAccountScope.create( user.getID() ) )
        {
            // The action is looked up from the reloaded ActionManager, so the special ids written
            // in setUp resolve here.
            TicketManager.getManipulator().applyAction( ticketId, new MutableReaStepData(), ReaStepTextVO.empty(), ActionManager.getInstance().get( actionId ), args );
        }
    }

    /**
     * Reads through the system reader, so it needs no user scope; the deletion test expects null
     * here once a ticket is gone.
     */
    private static TicketVO read( int ticketId )
    {
        return TicketManager.getReaderForSystem().getTicket( ticketId );
    }

    @Test
    void bundlingMakesSlavesOfTheTicketsAndUnbundlingReleasesThem() throws Exception
    {
        TicketVO master = create( "Network down", null );
        TicketVO slave1 = create( "No mail", null );
        TicketVO slave2 = create( "No web", null );
        ExtensionArguments bundle = ExtensionArguments.create();
        bundle.put( ExtensionArguments.EXTARG_BUNDLE_TICKETS, new TicketIDs( List.of( slave1.getID(), slave2.getID() ) ) );
        // Action -1 bundles the listed tickets under the ticket it is applied to.
        apply( fixture.supporter, master.getID(), -1, bundle );

        assertTrue( read( master.getID() ).isMasterInBundle() );
        assertEquals( master.getID(), read( slave2.getID() ).getBundleID() );
        // Master = 0 leaves out the master's own row, so the count is the two slaves.
        assertEquals( 2, count( "SELECT COUNT(*) FROM tblAuftraege WHERE Master = 0 AND BunID = " + master.getID() ) );

        // a ticket that is no slave of the bundle is refused, then one slave and at last all are released
        ExtensionArguments unbundle = ExtensionArguments.create();
        unbundle.put( UnbundleTicketActionExtensionFactory.EXTARG_UNBUNDLE_TICKETS, new TicketIDs( List.of( master.getID() ) ) );
        // The master itself is not a slave of its bundle, so naming it is rejected with
        // IllegalArgumentException.
        assertThrows( IllegalArgumentException.class, () -> apply( fixture.supporter, master.getID(), -13, unbundle ) );
        // put replaces the list held by the same arguments object, so the next unbundle names only
        // slave1.
        unbundle.put( UnbundleTicketActionExtensionFactory.EXTARG_UNBUNDLE_TICKETS, new TicketIDs( List.of( slave1.getID() ) ) );
        apply( fixture.supporter, master.getID(), -13, unbundle );
        assertTrue( read( slave1.getID() ).isUnbundled() );
        assertTrue( read( slave2.getID() ).isSlaveInBundle() );
        // Without unbundle arguments, every remaining ticket of the bundle is released, including
        // the master.
        apply( fixture.supporter, master.getID(), -13, ExtensionArguments.create() );
        assertTrue( read( master.getID() ).isUnbundled() );
        assertTrue( read( slave2.getID() ).isUnbundled() );
    }

    @Test
    void desktopClientBundlesLinksAndProcessesTicketsThroughItsPacketHandlers() throws Exception
    {
        TicketVO master = create( "Printer offline", null );
        TicketVO slave = create( "Cannot print", null );
        try( UserAccountScope scope = UserAccountScope.create( fixture.supporter.getID() ) )
        {
            // Payload is [master,[slaves]]; in the unbundle call below, null in place of the slave
            // list releases the whole bundle.
            new BundleTicketsHandler().handle( "bundleTickets", "[" + master.getID() + ",[" + slave.getID() + "]]" );
            assertEquals( master.getID(), read( slave.getID() ).getBundleID() );
            new BundleTicketsHandler().handle( "unbundleTickets", "[" + master.getID() + ",null]" );
            assertTrue( read( slave.getID() ).isUnbundled() );

            // Payload is [ticket,[linked tickets]], and the ticket's links become exactly that
            // set; a list naming a ticket id that does not exist is refused.
            new UpdateTicketLinksImpl().handle( "updateTicketLinks", "[" + slave.getID() + ",[" + master.getID() + "]]" );
            assertEquals( Set.of( master.getID() ), read( slave.getID() ).getLinkedTickets() );
            assertThrows( IllegalArgumentException.class, () -> new UpdateTicketLinksImpl().handle( "updateTicketLinks", "[" + slave.getID() + ",[999999]]" ) );

            // Payload is [ticket id, action id, step text, false]; the handler returns the new
            // step's id as an Integer, which the assertion uses to read the text back.
            Object step = new ProcessingImp( null, ServerPluginManager.getInstance() ).handle( "applyAction", "[" + slave.getID() + ",1,\"Looked at it\",false]" );
            assertEquals( "Looked at it", TicketManager.getReader().getReaStepText( ( (Integer)step ).intValue() ).getText() );
        }
        try( UserAccountScope scope = UserAccountScope.create( fixture.enduser.getID() ) )
        {
            // The end user is refused even with an empty link list, so the permission check comes
            // before the list is looked at.
            assertThrows( AccessDeniedException.class, () -> new UpdateTicketLinksImpl().handle( "updateTicketLinks", "[" + slave.getID() + ",[]]" ) );
        }
    }

    @Test
    void desktopClientDeletesDeletedTicketsThatNoClientHolds() throws Exception
    {
        TicketVO gone = create( "Spam", null );
        TicketVO held = create( "Spam again", null );
        TicketVO open = create( "Real problem", null );
        for( TicketVO ticket : List.of( gone, held ) )
        {
            // Status 400 is written through the backdoor so the search index is updated and an
            // event is sent after the raw SQL change.
            TicketManipulatorBackdoor.getBackdoor().updateTicketAndUpdateSearchIndexAfterwardsAndSendEvent( ticket.getID(), () -> {
                TestDatabase.execute( "UPDATE " + DB + ".tblBuendel SET Status = 400 WHERE BunID = " + ticket.getID() );
                return null;
            } );
        }
        MetaController clients = new MetaController();
        try( UserAccountScope scope = UserAccountScope.create( fixture.supporter.getID() ) )
        {
            // A client named "desk" holds the ticket open for reading, so deleteTickets must skip
            // it.
            clients.getTicketAccessController().accessTicketRead( "desk", held.getID() );
            // Of the three ids only the first is deleted: the second is held by a client and the
            // third never got the deleted status.
            List<Integer> deleted = new DeleteTicketsImpl( clients, fixture.db.getFactory() ).deleteTickets( List.of( gone.getID(), held.getID(), open.getID() ) );
            assertEquals( List.of( gone.getID() ), deleted );
        }
        assertNull( read( gone.getID() ) );
        // The deleted ticket's steps are removed along with the ticket.
        assertEquals( 0, count( "SELECT COUNT(*) FROM tblRealisierung WHERE OrgBunID = " + gone.getID() ) );
        assertNotNull( read( held.getID() ) );
        List<EventLog.Entry> entries = EventLog.<EventLogTicketEventListener.TicketEvent>register( "helpdeskticket" ).getEntries();
        // Deletion produces a TicketDeleted entry as the newest one in the ticket event log.
        assertEquals( "TicketDeleted", entries.get( entries.size() - 1 ).getType() );
    }

    @Test
    void passedDeadlineIsRemindedOnceOutsideOfNonWorkingPeriods() throws Exception
    {
        TicketVO ticket = create( "Backup failed", null );
        TicketVO putAside = create( "New laptop", null );
        // Both deadlines passed an hour ago, but the second ticket is also put aside until
        // tomorrow, so it must not be reminded.
        TestDatabase.execute( "UPDATE " + DB + ".tblAuftraege SET DeadlineZeit = NOW() - INTERVAL 1 HOUR WHERE AufID IN ( " + ticket.getID() + ", "
            + putAside.getID() + " )", "UPDATE " + DB + ".tblAuftraege SET Wiedervorlage = NOW() + INTERVAL 1 DAY WHERE AufID = " + putAside.getID() );
        // Reloads the timeline so it picks up the deadlines written straight into the table.
        timeline.init();
        String reminders = "SELECT COUNT(*) FROM tblRealisierung WHERE AktID = -5 AND OrgBunID = ";
        // an end user may not remind, the server does
        assertThrows( RuntimeException.class, () -> apply( fixture.enduser, ticket.getID(), -5, null ) );
        try( Connection con = fixture.db.getFactory().getConnection() )
        {
            // The checks run twice, yet one reminder step per ticket is expected, so a second pass
            // must not repeat a reminder already given.
            timeline.validateNonWorkingPeriods();
            timeline.checkDeadlineDataForExecutions( con );
            timeline.checkDeadlineDataForExecutions( con );
        }
        assertEquals( 1, count( reminders + ticket.getID() ) );
        // After the reminder, the ticket's DeadLine column reads 1.
        assertEquals( 1, count( "SELECT DeadLine FROM tblBuendel WHERE BunID = " + ticket.getID() ) );
        assertEquals( 0, count( reminders + putAside.getID() ) );

        // a moved deadline may be reminded again; a ticket whose deadline has not passed may not
        try( UserAccountScope scope = UserAccountScope.create( fixture.supporter.getID() ) )
        {
            // Moving the deadline into the future through the backdoor resets that column to 0, as
            // asserted below.
            TicketManipulatorBackdoor.getBackdoor().updateTicketAndUpdateSearchIndexAfterwardsAndSendEvent( ticket.getID(), () -> {
                TestDatabase.execute( "UPDATE " + DB + ".tblAuftraege SET DeadlineZeit = NOW() + INTERVAL 1 HOUR WHERE AufID = " + ticket.getID() );
                return null;
            } );
        }
        assertEquals( 0, count( "SELECT DeadLine FROM tblBuendel WHERE BunID = " + ticket.getID() ) );
        try( UserAccountScope scope = UserAccountScope.createPrivileged() )
        {
            // Even a privileged account is refused with IllegalArgumentException, because this
            // ticket's deadline has not passed.
            assertThrows( IllegalArgumentException.class, () -> apply( UserManager.getInstance().getCurrentUserAccount(), ticket.getID(), -5, null ) );
        }
    }

    @Test
    void newTicketScriptChangesAFieldOfTheNewTicket()
    {
        // The script prefixes the subject when the first custom field is 'VIP'; the finally block
        // empties it so later tickets are not changed.
        ConfigurationManager.getInstance().getCurrent().put( HDConfigKeys.TRIGGER_NEW_TICKET, "if( BunFeld1 == 'VIP' ) { DerBetreff = '[VIP] ' + DerBetreff; }" );
        try
        {
            // The first ticket gets the prefix; the second, with 'guest', keeps its subject
            // unchanged.
            assertEquals( "[VIP] Printer jam", read( create( "Printer jam", "VIP" ).getID() ).getSubject() );
            assertEquals( "Printer jam", read( create( "Printer jam", "guest" ).getID() ).getSubject() );
        }
        finally
        {
            ConfigurationManager.getInstance().getCurrent().put( HDConfigKeys.TRIGGER_NEW_TICKET, "" );
        }
    }

    @Test
    void eachTicketChangeIsWrittenToTheTicketEventLog()
    {
        TicketVO ticket = create( "Keyboard", null );
        apply( fixture.supporter, ticket.getID(), 1, null );
        List<EventLog.Entry> entries = EventLog.<EventLogTicketEventListener.TicketEvent>register( "helpdeskticket" ).getEntries();
        // Creating the ticket and applying action 1 make the two newest log entries, created then
        // changed.
        EventLog.Entry created = entries.get( entries.size() - 2 );
        EventLog.Entry changed = entries.get( entries.size() - 1 );
        assertEquals( "TicketCreated", created.getType() );
        assertEquals( String.valueOf( ticket.getID() ), created.getSubject() );
        assertEquals( fixture.supporter.getDisplayName(), created.getUser() );
        assertEquals( "TicketChanged", changed.getType() );
        // The changed entry's message is built from the ticket id and the subject.
        assertEquals( "Ticket " + ticket.getID() + " changed: Keyboard", changed.getMessage() );
    }

    @Test
    void ticketChangesAreVetoedWhileBeingWritten() throws Exception
    {
        TicketVO ticket = create( "Monitor", null );
        assertNull( VetoPower.checkForVeto( TicketManagerVetoPower.TYPE ) );
        // The callback runs while the backdoor update is in progress, so the veto it returns is
        // the one in force during the write; before and after, none is in force.
        VetoSemaphore during = TicketManipulatorBackdoor.getBackdoor().updateTicketAndUpdateSearchIndexAfterwardsAndSendEvent( ticket.getID(),
                                                                                                                               () -> VetoPower.checkForVeto( TicketManagerVetoPower.TYPE ) );
        assertNotNull( during );
        assertNull( VetoPower.checkForVeto( TicketManagerVetoPower.TYPE ) );
    }

    @Test
    void closingAnItilMasterClosesItsSlavesWhenItsTypeSaysSo() throws Exception
    {
        TicketVO master = create( "Change the firewall", null );
        TicketVO slave = create( "Open port 443", null );
        TicketVO closedFirst = create( "Open port 22", null );
        ExtensionArguments itil = ExtensionArguments.create();
        // Action 1 carrying ticket data sets the master's ITIL type to 3, as written in setUp.
        itil.put( ExtensionArguments.EXTARG_TICKET_DATA, MutableTicketData.ofSingle( Tickets.FIELD_ITIL_ID, Integer.valueOf( 3 ) ) );
        apply( fixture.supporter, master.getID(), 1, itil );
        ServerPluginManager.getInstance().getSingleInstance( ItilLinkManager.class )
                           .linkItilSlavesToItilMaster( master.getID(), Set.of( slave.getID(), closedFirst.getID() ), "sue@example.com" );
        // One slave is closed on its own first, so closing the master must not close it a second
        // time.
        apply( fixture.supporter, closedFirst.getID(), 2, null );
        // Close steps before closing the master, so the check below counts only the new ones.
        int closeSteps = count( "SELECT COUNT(*) FROM tblRealisierung WHERE AktID = 2" );

        apply( fixture.supporter, master.getID(), 2, null );
        // The open slave is closed together with the master and gets status 300.
        assertEquals( 300, read( slave.getID() ).getStatusID() );
        // the master's step and the one of the open slave
        assertEquals( closeSteps + 2, count( "SELECT COUNT(*) FROM tblRealisierung WHERE AktID = 2" ) );
    }

    @Test
    void changeOfABundledTicketGivesTheOpenOrderListOfTheDesktopClientsANewVersion() throws Exception
    {
        TicketVO master = create( "Mouse", null );
        TicketVO slave = create( "Mouse pad", null );
        TicketVO alone = create( "Cable", null );
        ExtensionArguments bundle = ExtensionArguments.create();
        // Only the slave id is passed; the bundle action is applied to the master.
        bundle.put( ExtensionArguments.EXTARG_BUNDLE_TICKETS, new TicketIDs( List.of( slave.getID() ) ) );
        apply( fixture.supporter, master.getID(), -1, bundle );
        int version = OpenOrderController.getCurrentVersion();
        // A change to a ticket outside any bundle leaves the open-order version as it was.
        apply( fixture.supporter, alone.getID(), 1, null );
        assertEquals( version, OpenOrderController.getCurrentVersion() );
        // An update whose callback changes nothing still sends the event, and for a bundled slave
        // that raises the version by exactly one.
        TicketManipulatorBackdoor.getBackdoor().updateTicketAndUpdateSearchIndexAfterwardsAndSendEvent( slave.getID(), () -> null );
        assertEquals( version + 1, OpenOrderController.getCurrentVersion() );
    }

    @Test
    void occupancyOfADeletedTicketEnds() throws Exception
    {
        TicketVO ticket = create( "Headset", null );
        try( UserAccountScope scope = UserAccountScope.create( fixture.supporter.getID() ) )
        {
            // The supporter takes the ticket for writing from client "desk", which the controller
            // accepts and records.
            assertTrue( occupancy.accessTicketWrite( "desk", ticket.getID() ) );
        }
        assertNotNull( occupancy.getTicketAccessInfo( ticket.getID() ) );
        // The ticket's rows are removed in the callback, so the event sent afterwards finds the
        // ticket gone and its occupancy entry is dropped.
        TicketManipulatorBackdoor.getBackdoor().updateTicketAndUpdateSearchIndexAfterwardsAndSendEvent( ticket.getID(), () -> {
            TestDatabase.execute( "DELETE FROM " + DB + ".tblRealisierung WHERE OrgBunID = " + ticket.getID(), "DELETE FROM " + DB + ".tblAuftraege WHERE AufID = "
                + ticket.getID(), "DELETE FROM " + DB + ".tblBuendel WHERE BunID = " + ticket.getID() );
            return null;
        } );
        assertNull( occupancy.getTicketAccessInfo( ticket.getID() ) );
    }

    @Test
    void botCommandsCreateShowAndFindTickets()
    {
        // Gets the reader's search engine before any command runs; the returned value is not used.
        TicketManager.getReader().getSearchEngine();
        String created;
        String info;
        String found;
        try( UserAccountScope scope = UserAccountScope.create( fixture.supporter.getID() ) )
        {
            // The first line becomes the subject and the rest becomes the text of the first step,
            // as the assertion below checks.
            created = new TicketCreationMultiCommand().execute( "Projector flickers\nIn room 4 since Monday." );
            // Takes all digits in the reply as the ticket id, so the reply must contain no digits
            // other than the id.
            String id = created.replaceAll( "\\D", "" );
            info = new TicketInfoBotCommand().execute( "#" + id );
            found = new TicketSearchBotCommand().execute( "projector" );
            assertEquals( "In room 4 since Monday.", TicketManager.getReader().getReaStepText( read( Integer.parseInt( id ) ).getInitialReaStepID() ).getText() );
        }
        assertTrue( info.startsWith( "Ticket " + created.replaceAll( "\\D", "" ) + ": Projector flickers" ), info );
        assertTrue( found.contains( "Projector flickers" ), found );
        try( UserAccountScope scope = UserAccountScope.create( fixture.enduser.getID() ) )
        {
            // Asked by the end user, with the id given without '#', the reply must not show the
            // subject.
            assertFalse( new TicketInfoBotCommand().execute( created.replaceAll( "\\D", "" ) ).contains( "Projector" ) );
        }
    }
}
