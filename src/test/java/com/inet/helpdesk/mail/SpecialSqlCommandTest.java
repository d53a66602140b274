/*
 * Starts the server initializer on a mail fixture database so that the special SQL commands get
 * registered, then runs them by name through callable statements from a connection factory over
 * the server. Their rows, flattened to text by read, are compared with expected strings. The
 * fixture and the commands factory are static and shared by every test, so setUp must run first,
 * and tearDown stops the initializer before the fixture closes. Tickets come from the ticket
 * manager in ticket; raw SQL then builds the bundles, classes and user rows the commands read. The
 * last test holds searches inside an overridden searcher to check the limit on searches that run
 * at once.
 */
package com.inet.helpdesk.mail;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.inet.helpdesk.TestDatabase;
import com.inet.helpdesk.core.data.ConnectionFactory;
import com.inet.helpdesk.core.ticketmanager.TicketManager;
import com.inet.helpdesk.core.ticketmanager.model.MutableTicketData;
import com.inet.helpdesk.core.ticketmanager.model.ReaStepTextVO;
import com.inet.helpdesk.core.ticketmanager.model.Tickets;
import com.inet.helpdesk.data.ConnectionFactoryImpl;
import com.inet.helpdesk.search.SearcherImpl;
import com.inet.helpdesk.usersandgroups.HDUsersAndGroups;
import com.inet.plugin.ServerPluginManager;
import com.inet.plugin.ServerPluginManager.ServerPluginManagerState;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserAccountScope;

import srv.ServerInitializer;
import srv.ServerUtilities;
import srv.SpecialSqlCommand;
import srv.SpecialSqlCommandFactory;

/**
 * The special commands of the desktop client (searches, query templates, the status of a bundle), run by name as the
 * server's start registers them; in the package of the mail fixture, whose mail server receives the automatic mails.
 */
class SpecialSqlCommandTest
{
    /**
     * Passed to the fixture and used as the schema prefix of every raw SQL statement below, so
     * those statements reach the fixture's tables.
     */
    private static final String      DB = "hd_test_cm_special";

    /**
     * Holds the database whose connections rows and the status test use, and the mail box that
     * mailsTo reads.
     */
    private static MailFixture       fixture;

    /**
     * Built over the server that ServerUtilities returns after the start, so getCallableStatement
     * finds the commands the start registered.
     */
    private static ConnectionFactory commands;

    @BeforeAll
    static void setUp() throws Exception
    {
        fixture = new MailFixture( DB );
        // the plug-ins do not run, so the start registers the commands and starts no cycle
        ServerPluginManager.getInstance().setState( ServerPluginManagerState.INIT );
        ServerInitializer.getInstance().start();
        commands = new ConnectionFactoryImpl( ServerUtilities.getJJServer() );
    }

    @AfterAll
    static void tearDown() throws Exception
    {
        // Stops the initializer while the fixture's database is still open, the reverse of the
        // order in setUp.
        ServerInitializer.getInstance().interruptExecution();
        fixture.close();
    }

    /**
     * Creates a ticket with the given owner and subject and classification 0, and returns its id.
     * The subject is also the text of the first step, which the searches below find.
     */
    private static int ticket( UserAccount owner, String subject )
    {
        MutableTicketData data = MutableTicketData.ofSingle( Tickets.FIELD_OWNER_GUID, owner.getID() );
        data.put( Tickets.FIELD_SUBJECT, subject );
        data.put( Tickets.FIELD_CLASSIFICATION_ID, Integer.valueOf( 0 ) );
        // The privileged scope lives only around the creation and closes through
        // try-with-resources once the ticket is made.
        try( UserAccountScope scope = UserAccountScope.createPrivileged() )
        {
            return TicketManager.getManipulator().createTicket( ReaStepTextVO.of( subject, false ), data, null, null ).getID();
        }
    }

    /** Runs a command by name with named parameters (name, value, ...) or the int parameters, and lists its rows. */
    private static String rows( String name, Object... params ) throws SQLException
    {
        // The statement is looked up by command name on a fixture connection; both close when the
        // rows have been read.
        try( Connection con = fixture.db.getFactory().getConnection(); CallableStatement command = commands.getCallableStatement( name, con ) )
        {
            // A String is a parameter name, and the next element is its value, so the loop skips
            // over that value; any other element must be an Integer, set by position i + 1. The
            // position counts array slots, not parameters: for ( "WHERE", w, 5 ) the 5 sits at
            // index 2 and goes to position 3, while rows( USER_FILTER, 1 ) sets position 1.
            for( int i = 0; i < params.length; i++ )
            {
                if( params[i] instanceof String )
                {
                    // ++i consumes the value, so a name at the end of the array has no value and
                    // the index runs past the array.
                    command.setObject( (String)params[i], params[++i] );
                }
                else
                {
                    // Any element that is neither a String nor an Integer fails this cast with a
                    // ClassCastException.
                    command.setInt( i + 1, (Integer)params[i] );
                }
            }
            return read( command.executeQuery() );
        }
    }

    /**
     * Turns a result into text and closes it: columns are joined by "|" and rows by "\n", and a
     * null column reads as "null" because StringBuilder appends a null String that way. Rows (1,
     * "a") and (2, null) give "1|a\n2|null"; an empty result gives "".
     */
    private static String read( ResultSet result ) throws SQLException
    {
        StringBuilder rows = new StringBuilder();
        try( ResultSet rs = result )
        {
            while( rs.next() )
            {
                for( int i = 1; i <= rs.getMetaData().getColumnCount(); i++ )
                {
                    // The first column of a row gets "\n" only if text is already there, so the
                    // first row starts without a separator and later rows each start on a new
                    // line.
                    rows.append( i > 1 ? "|" : rows.length() > 0 ? "\n" : "" ).append( rs.getString( i ) );
                }
            }
        }
        return rows.toString();
    }

    @Test
    void searchesTreeCountsTemplatesAndUserFilter() throws Exception
    {
        UserAccount owner = MailFixture.createUser( "Sam Search", "sam@example.test" );
        int usrID = HDUsersAndGroups.getUserID( owner ).intValue();
        int jam = ticket( owner, "Printer jam" );
        int toner = ticket( owner, "printer toner" );
        ticket( owner, "Mouse" );
        // Class 5 moves toner into its own group of the tree. The tblUser rows hold the owner
        // under his id, user 9001 with no ticket, and user 9002 with geloescht 1, which the filter
        // results below leave out.
        TestDatabase.execute( "INSERT INTO " + DB + ".tblKlasse ( KlaID, KlassenName ) VALUES ( 5, 'Hardware' )",
                              "UPDATE " + DB + ".tblAuftraege SET KlaID = 5 WHERE AufID = " + toner,
                              "INSERT INTO " + DB + ".tblUser ( UsrID, UserGUID, AccountType, Nachname, geloescht ) VALUES ( " + usrID + ", 'g1', 'Standard', 'Search', 0 ), "
                                  + "( 9001, 'g2', 'Standard', 'Other', 0 ), ( 9002, 'g3', 'Standard', 'Gone', 1 )" );

        // the search in the subject (the digit 0 after the text) of the open tickets; the owner's id reads as his name
        assertEquals( jam + "|0|Printer jam|Sam Search\n" + toner + "|0|printer toner|Sam Search",
                      rows( SpecialSqlCommandFactory.TICKET_SEARCH, "WHERE", "tblBuendel.Status < 300", "PARAM1", "7;printer0" ) );
        // grouped by priority, then by class, with the number of tickets of each group
        assertEquals( "Normal|Hardware|1|5|1\nNormal|None|1|0|2",
                      rows( SpecialSqlCommandFactory.META_TREE_SEARCH, "WHERE", "tblAuftraege.UsrID = " + usrID, "PARAM1", "8", "TYP", Integer.valueOf( 23 ) ) );
        // Only the owner's row matches the last name pattern; its third column is null.
        assertEquals( usrID + "|Search|null", rows( SpecialSqlCommandFactory.USER_LIST, "WHERE", "Nachname LIKE 'Sea%'" ) );
        // the latest active user, and the active users without open ticket and without resource
        assertEquals( "9001", rows( SpecialSqlCommandFactory.USER_FILTER, Integer.valueOf( 1 ) ) );
        // A negative parameter gives the same single row here as 1.
        assertEquals( "9001", rows( SpecialSqlCommandFactory.USER_FILTER, Integer.valueOf( -5 ) ) );

        // a user name pattern reads as all the users whose name the user search finds, more than ten among them
        StringBuilder lees = new StringBuilder();
        // Eleven users, one more than ten, each with a tblUser row under its own GUID; the
        // expected text lists them in the order they were made.
        for( int i = 0; i < 11; i++ )
        {
            UserAccount lee = MailFixture.createUser( "Lee", "lee" + i + "@example.test" );
            int leeID = HDUsersAndGroups.getUserID( lee ).intValue();
            TestDatabase.execute( "INSERT INTO " + DB + ".tblUser ( UsrID, UserGUID, AccountType, Nachname, geloescht ) VALUES ( " + leeID + ", '" + lee.getID() + "', 'Standard', 'Lee', 0 )" );
            lees.append( i > 0 ? "\n" : "" ).append( leeID ).append( "|Lee|null" );
        }
        // This pattern is on username, not on Nachname as in the first user list.
        assertEquals( lees.toString(), rows( SpecialSqlCommandFactory.USER_LIST, "WHERE", "username like 'Lee%'" ) );
    }

    @Test
    void searchFindsASlaveByTheStatusOfItsBundle() throws Exception
    {
        UserAccount owner = MailFixture.createUser( "Sid Slave", "sid@example.test" );
        int master = ticket( owner, "Disk full" );
        int slave = ticket( owner, "Disk slow" );
        // The slave joins the master's bundle (BunID set to the master's id, Master 0), and only
        // the bundle's status is set to 300.
        TestDatabase.execute( "UPDATE " + DB + ".tblAuftraege SET BunID = " + master + ", Master = 0 WHERE AufID = " + slave,
                              "UPDATE " + DB + ".tblBuendel SET Status = 300 WHERE BunID = " + master );
        // The search text matches only the slave's subject, yet the row shows the master's id and
        // subject with the bundle's status.
        assertEquals( master + "|300|Disk full|Sid Slave",
                      rows( SpecialSqlCommandFactory.TICKET_SEARCH, "WHERE", "tblBuendel.Status = 300", "PARAM1", "9;disk slow0" ) );
    }

    @Test
    void setStatusClosesTheBundleWithItsSlavesAndMailsTheOwners() throws Exception
    {
        UserAccount owner = MailFixture.createUser( "Bea Bundle", "bea@example.test" );
        int master = ticket( owner, "Network down" );
        int slave = ticket( owner, "No internet" );
        // Links the slave to the master's bundle, so the command below reaches it through the
        // master.
        TestDatabase.execute( "UPDATE " + DB + ".tblAuftraege SET BunID = " + master + ", Master = 0 WHERE AufID = " + slave );
        try( Connection con = fixture.db.getFactory().getConnection(); CallableStatement command = commands.getCallableStatement( SpecialSqlCommandFactory.SET_STATUS, con ) )
        {
            // Six int parameters by position; the asserts below bear out that the second is the
            // status both tickets show afterwards and the third is the master's id.
            int[] values = { 0, 300, master, 4, 0, 0 };
            for( int i = 0; i < values.length; i++ )
            {
                command.setInt( i + 1, values[i] );
            }
            command.executeUpdate();
        }
        assertEquals( 300, TicketManager.getReaderForSystem().getTicket( master ).getStatusID() );
        // The slave gets the status although only the master's id was passed.
        assertEquals( 300, TicketManager.getReaderForSystem().getTicket( slave ).getStatusID() );
        // the mails of the two new tickets and of their closing
        assertEquals( 4, fixture.mailsTo( "bea@example.test" ).length );
    }

    @Test
    void aSearchPastTheLimitWaitsForARunningOne() throws Exception
    {
        // Reads the private static limit of the nested lock controller by reflection, so the test
        // follows whatever value that class holds.
        java.lang.reflect.Field max = Class.forName( "srv.SpecialSqlCommand$LockController" ).getDeclaredField( "MAX_THREADS" );
        max.setAccessible( true );
        int limit = max.getInt( null );
        // entered counts the searches that got into prepareSearch; release keeps each of them
        // blocked there until it is counted down.
        AtomicInteger entered = new AtomicInteger();
        CountDownLatch release = new CountDownLatch( 1 );
        // One thread more than the limit, so every search can run at the same time and only the
        // lock can make one wait.
        ExecutorService pool = Executors.newFixedThreadPool( limit + 1 );
        List<Future<String>> searches = new ArrayList<>();
        try
        {
            // Submits limit + 1 searches with ids 100 upward; with a limit of 3 the ids are 100 to
            // 103, and 103 is the one past the limit.
            for( int i = 0; i <= limit; i++ )
            {
                int searchID = 100 + i;
                // Each search counts the rows of tblSearchresult for its id, and its searcher is
                // overridden so prepareSearch is counted and then blocks before the real work.
                searches.add( pool.submit( () -> {
                    try( Connection con = fixture.db.getFactory().getConnection();
                                    SpecialSqlCommand command = new SpecialSqlCommand( con, "Search", "SELECT COUNT(*) FROM tblSearchresult WHERE SearchID = ?", true, 0 )
                                    {
                                        @Override
                                        protected SearcherImpl getSearcher()
                                        {
                                            return new SearcherImpl()
                                            {
                                                @Override
                                                public int prepareSearch( Connection c, int id, int in, String text, String where ) throws SQLException
                                                {
                                                    entered.incrementAndGet();
                                                    try
                                                    {
                                                        release.await();
                                                    }
                                                    catch( InterruptedException e )
                                                    {
                                                        // prepareSearch may throw only SQLException, so an
                                                        // interrupt from shutdownNow is wrapped in one.
                                                        throw new SQLException( e );
                                                    }
                                                    return super.prepareSearch( c, id, in, text, where );
                                                }
                                            };
                                        }
                                    } )
                    {
                        command.setObject( "WHERE", "1 = 1" );
                        command.setObject( "PARAM1", String.valueOf( searchID ) );
                        return read( command.executeQuery() );
                    }
                } ) );
                // After the limit-th submission the test waits until all of those searches are
                // inside prepareSearch, so the extra search starts while every slot is taken.
                if( i == limit - 1 )
                {
                    assertTrue( MailFixture.await( () -> entered.get() == limit ) );
                }
            }
            // Gives the extra search half a second to get into prepareSearch; if it were not held
            // back, entered would exceed the limit.
            Thread.sleep( 500 );
            assertEquals( limit, entered.get(), "the search past the limit does not wait" );
            // Frees the blocked searches; each must then return "0" within 20 seconds, and the
            // count reaching limit + 1 shows that the held search ran once a slot was free.
            release.countDown();
            for( Future<String> search : searches )
            {
                assertEquals( "0", search.get( 20, TimeUnit.SECONDS ) );
            }
            assertEquals( limit + 1, entered.get() );
        }
        finally
        {
            // Counting down again lets blocked threads finish if an assertion failed first;
            // shutdownNow interrupts any still waiting.
            release.countDown();
            pool.shutdownNow();
        }
    }
}
