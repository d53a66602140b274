/*
 * Starts the whole server against a MariaDB database of its own, adds an administrator and the
 * action, priority, ITIL and classification rows a ticket needs, then calls the server's entry
 * points over HTTP as that administrator. GreenMail supplies SMTP and IMAP on free ports. The mail
 * account is saved through a configuration page, and then a scheduled cycle must turn an incoming
 * mail into a ticket and a reply into a step with its file. The port field is set from the start's
 * return value and read by send, and await polls a condition for up to forty seconds. After the
 * test the database, its account and the debugFastCycle property are removed.
 */
package com.inet.helpdesk.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Base64;
import java.util.Set;
import java.util.concurrent.Callable;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;
import com.icegreen.greenmail.util.ServerSetupTest;
import com.inet.helpdesk.core.ticketmanager.TicketManager;
import com.inet.helpdesk.core.ticketmanager.fields.DefaultValuesManager;
import com.inet.helpdesk.core.ticketmanager.fields.action.ActionManager;
import com.inet.helpdesk.core.ticketmanager.fields.classification.ClassificationManager;
import com.inet.helpdesk.core.ticketmanager.fields.itil.ItilManager;
import com.inet.helpdesk.core.ticketmanager.fields.priority.PriorityManager;
import com.inet.helpdesk.ticketmanager.internal.DefaultValueManagerImpl;
import com.inet.permissions.Permission;
import com.inet.plugin.ServerPluginManager;
import com.inet.plugin.ServerStart;
import com.inet.usersandgroups.UsersAndGroups;
import com.inet.usersandgroups.api.user.LoginSettings;
import com.inet.usersandgroups.api.user.MutableUserData;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserAccountType;
import com.inet.usersandgroups.api.user.UserManager;

import srv.ServerInitializer;
import srv.mail.Mail;

/**
 * One call each against the start as README runs it, with the plug-in on a new database: a ticket through the web API,
 * a configuration service method, a configuration page that sets the mail account, an image, a JSON RPC call, named
 * commands (a search with named parameters, a status change), and the scheduled cycle reading the mail account. The
 * first account (an administrator, which the host's setup makes) and the actions and values a ticket needs are put in
 * by the test. It runs in a JVM of its own (see pom.xml).
 */
class PluginStartJobsTest {

    /**
     * Database name, which the settings copy also uses as the database user name;
     * PluginStartTest.dropDatabase removes both the database and that user.
     */
    private static final String DB = "hd_test_pl_jobs";

    /**
     * The settings ask for listener port 0, so the real port is known only after the start returns
     * it; send builds every URL from this field.
     */
    private int                 port;

    /**
     * Runs after the test even when it fails, so no database, user or system property is left for
     * the next test in the same JVM.
     */
    @AfterEach
    void dropDatabase() throws Exception {
        PluginStartTest.dropDatabase( DB );
        System.clearProperty( "debugFastCycle" );
    }

    @Test
    void eachPartAnswersThroughTheRunningStart( @TempDir Path dir ) throws Exception {
        // Both GreenMail servers take dynamic ports, so the test does not need the fixed test
        // ports to be free; the IMAP port is later written into the saved mail account.
        GreenMail mail = new GreenMail( new ServerSetup[] { ServerSetupTest.SMTP.dynamicPort(), ServerSetupTest.IMAP.dynamicPort() } );
        mail.start();
        // The mailbox the configured IMAP account logs into, with login support and password
        // secret; the two mails below are sent to its address.
        mail.setUser( "support@example.test", "support", "secret" );
        // Set before the server is started and cleared again by dropDatabase.
        System.setProperty( "debugFastCycle", "true" );
        ServerStart start = new ServerStart();
        // settings copies the sample properties with this database and port 0; start returns the
        // port that was actually bound.
        port = start.start( PluginStartTest.settings( dir, DB ) );
        // By this point the start has created the database, so a connection can name it directly.
        try( Connection con = DriverManager.getConnection( "jdbc:mariadb://127.0.0.1:3306/" + DB, "root", "" ); Statement st = con.createStatement() ) {
            MutableUserData data = new MutableUserData();
            data.put( UsersAndGroups.FIELD_LASTNAME, "Ada Admin" );
            // The test makes the first administrator itself; send signs in with this login name
            // and an empty password.
            UserAccount ada = UserManager.getInstance().createUserAccount( UserAccountType.Administrator, data, new LoginSettings( "system", "ada", null ) );
            // The configuration requests below are made as this account, so it is given the
            // configuration permission.
            UserManager.getInstance().updateUserPermissions( ada.getID(), Set.of( Permission.CONFIGURATION ) );
            // REPLACE instead of INSERT overwrites any row the start already wrote with one of
            // these ids, so a duplicate key does not make the test fail; the mail answer action -9
            // is the one the filed reply is checked for at the end.
            st.execute( "REPLACE INTO tblAktionen ( AktID, AktBezeichnung, FolgeStatus, Spezial ) VALUES ( 4, 'New', 0, 4 ), ( 5, 'Dispatch', 100, 4 ), "
                + "( -9, 'Mail answer', 100, 4 ), ( -11, 'Mail bounced', -1, 4 )" );
            st.execute( "INSERT INTO tblPrioritaeten ( PriID, PriBezeichnung ) VALUES ( 1, 'Normal' )" );
            // With this mode MariaDB stores an explicit 0 in an auto-increment column as 0 instead
            // of taking the next value; the two 'None' rows below need id 0.
            st.execute( "SET SESSION sql_mode = 'NO_AUTO_VALUE_ON_ZERO'" );
            st.execute( "INSERT INTO tblItil ( ItiID, ItilBezeichnung, masterTyp ) VALUES ( 0, 'None', 0 )" );
            st.execute( "INSERT INTO tblKlasse ( KlaID, KlassenName ) VALUES ( 0, 'None' )" );
            // The options row names priority 1, the row just inserted, as its priority.
            st.execute( "UPDATE tblOptionen SET PriID = 1, PrioSelection = 0" );
            // The managers are reloaded so they pick up the rows that were written by plain SQL.
            ActionManager.getInstance().reloadFromDatabase();
            PriorityManager.getInstance().reloadFromDatabase();
            ItilManager.getInstance().reloadFromDatabase();
            ClassificationManager.getInstance().reloadFromDatabase();
            ( (DefaultValueManagerImpl)ServerPluginManager.getInstance().getSingleInstance( DefaultValuesManager.class ) ).init( con );

            // No request is sent until the server reports itself initialized.
            await( ServerInitializer.getInstance()::isInitialized, "the server initializes" );
            // The body of the create call is the new ticket's id; it is used in later URLs and
            // parsed as an int for the status check.
            String id = send( "POST", "/api/ticket/create", "{\"text\":\"It does not print.\",\"ticketFields\":{\"subject\":\"Printer broken\"}}" );
            assertTrue( send( "GET", "/api/ticket/" + id + "?fields=subject", null ).contains( "\"subject\":\"Printer broken\"" ) );
            assertTrue( send( "POST", "/config/service/autotext.loadavailableautotexts", "{}" ).contains( "\"userIsAdmin\":true" ) );
            assertTrue( send( "GET", "/images/config/mailaccounts_48.png", null ).startsWith( "\u0089PNG" ) );
            assertTrue( send( "POST", "/jsonrpc/com.inet.helpdesk.shared.communication.ServerDataAccess/getOpenOrders", "[]" ).contains( "\"Printer broken\"" ) );
            assertTrue( send( "POST", "/konnekter/SprachLabels", "[\"en\"]" ).contains( "[\"UF_room\",\"Room\"]" ) );
            // A search with a WHERE clause and a named parameter; the new ticket's status is still
            // below 300, so it matches.
            assertTrue( send( "POST", "/konnekter/TicketSearch", "{\"WHERE\":\"tblBuendel.Status < 300\",\"PARAM1\":\"1;printer0\"}" ).contains( "\"Printer broken\"" ) );
            // The status change to 300 is checked by reading the ticket back through the ticket
            // manager, not through the response body.
            send( "POST", "/konnekter/SetBuendelStatus", "[1,300," + id + ",0,0,0]" );
            assertEquals( 300, TicketManager.getReaderForSystem().getTicket( Integer.parseInt( id ) ).getStatusID() );

            // Sent before the account is configured; the mail stays in the GreenMail mailbox until
            // a cycle that runs after the save reads it.
            GreenMailUtil.sendTextEmail( "support@example.test", "carol@example.test", "Scanner offline", "The scanner on floor 2 is offline.",
                                         mail.getSmtp().getServerSetup() );
            // The page stores the mail accounts as a JSON string inside the JSON body, hence the
            // double escaping. The account points at the loopback host and GreenMail's IMAP port.
            // The expected answer has no messages or conditions and marks mail.accounts as saved.
            assertEquals( "{\"messages\":[],\"conditions\":[],\"saved\":{\"mail.accounts\":\"SAVE\"}}", send( "POST", "/config/page/configuration.server",
                "{\"mail.accounts\":\"[{\\\"account\\\":\\\"support\\\",\\\"password\\\":\\\"secret\\\",\\\"host\\\":\\\"127.0.0.1\\\",\\\"protocol\\\":\\\"IMAP\\\",\\\"port\\\":\\\""
                    + mail.getImap().getPort() + "\\\",\\\"priority\\\":\\\"\\\",\\\"template\\\":\\\"\\\",\\\"category\\\":\\\"\\\"}]\"}" ) );
            // Polls with a full JSON RPC request each time until a ticket with the mail's subject
            // appears; await fails after forty seconds.
            await( () -> send( "POST", "/jsonrpc/com.inet.helpdesk.shared.communication.ServerDataAccess/getOpenOrders", "[]" ).contains( "\"Scanner offline\"" ),
                   "a cycle reads the mail account" );

            // an answer by mail with a file: its step gets the mail's text, sender and message id, its file is attached
            ResultSet rs = st.executeQuery( "SELECT AufID FROM tblAuftraege WHERE DerBetreff = 'Scanner offline'" );
            // Moves to the ticket the first mail made; its id gives the ticket reference the
            // reply's subject carries.
            rs.next();
            // A reply with a text/plain file; it must be added to the existing ticket as a step.
            GreenMailUtil.sendAttachmentEmail( "support@example.test", "carol@example.test", "Re: Scanner offline " + Mail.getTicketReference( rs.getInt( 1 ) ),
                                               "It is online again.", "paper jam".getBytes(), "text/plain", "scanner.log", "", mail.getSmtp().getServerSetup() );
            // Joins each step with its attachment and step fields. The step text is matched by
            // prefix, so anything stored after the mail body does not affect the match.
            await( () -> st.executeQuery( "SELECT 1 FROM tblRealisierung r JOIN tblAttachments a ON a.StepID = r.ReaID JOIN tblReaStepFields f ON f.ReaID = r.ReaID "
                + "WHERE r.AktID = -9 AND r.was LIKE 'It is online again.%' AND r.EmailIn = 'carol@example.test' AND a.FileName = 'scanner.log' "
                + "AND f.FieldKey = 'reastepmessageid'" ).next(), "the answer by mail is filed" );
        } finally {
            // Runs in finally, so the server and both mail servers are stopped and their ports
            // freed even when an assertion failed.
            start.stop();
            mail.stop();
        }
    }

    /**
     * Calls condition every half second until it returns true, and fails with the given text once
     * forty seconds have passed; an exception from condition ends the wait at once.
     */
    private static void await( Callable<Boolean> condition, String what ) throws Exception {
        long end = System.currentTimeMillis() + 40_000;
        while( !condition.call() ) {
            assertTrue( System.currentTimeMillis() < end, what );
            Thread.sleep( 500 );
        }
    }

    /**
     * Sends a request signed in as the administrator.
     *
     * @return the body, which must have come with status 200
     */
    private String send( String method, String path, String body ) throws Exception {
        // HTTP Basic sends the login name and an empty password as "ada:" in Base64; a null body
        // sends no body, which the GET requests need.
        HttpRequest request = HttpRequest.newBuilder( URI.create( "http://127.0.0.1:" + port + path ) )
                                         .header( "Authorization", "Basic " + Base64.getEncoder().encodeToString( "ada:".getBytes( StandardCharsets.UTF_8 ) ) )
                                         .method( method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString( body ) ).build();
        // A new client for each request; the body is kept as raw bytes so images arrive unaltered.
        HttpResponse<byte[]> response = HttpClient.newHttpClient().send( request, HttpResponse.BodyHandlers.ofByteArray() );
        // ISO-8859-1 maps each byte to one char, so binary bodies such as the PNG image survive
        // the conversion to text.
        String text = new String( response.body(), StandardCharsets.ISO_8859_1 );
        // Any status other than 200 fails the test, and the message shows the path and the body.
        assertEquals( 200, response.statusCode(), path + ": " + text );
        return text;
    }
}
