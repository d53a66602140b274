/*
 * Exercises single runs of the mail reader against the mail server and database of one shared
 * fixture, which is created before all tests and closed after them. Each test delivers messages
 * into the support inbox, starts a read and waits either for the inbox to empty or for all jobs to
 * end. It then checks the resulting rows with raw SQL and through the ticket reader. Tests that
 * change the stored account list, the configuration or the settings table restore them in finally
 * blocks, because every test shares the fixture and its database. Tickets are found by subject, so
 * each subject is delivered by one test only.
 */
package com.inet.helpdesk.mail;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Locale;
import java.util.stream.Stream;

import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.inet.helpdesk.TestDatabase;
import com.inet.helpdesk.config.EmailAccount;
import com.inet.helpdesk.config.EmailAccountList;
import com.inet.helpdesk.config.HDConfigKeys;
import com.inet.helpdesk.core.ticketmanager.TicketManager;
import com.inet.helpdesk.core.ticketmanager.fields.action.ActionManager;
import com.inet.helpdesk.core.ticketmanager.model.MutableReaStepData;
import com.inet.helpdesk.core.ticketmanager.model.ReaStepTextVO;
import com.inet.helpdesk.core.ticketmanager.model.ReaStepVO;
import com.inet.helpdesk.core.ticketmanager.model.Tickets;
import com.inet.helpdesk.ticketmanager.internal.MandatoryFieldsManagerImpl;
import com.inet.helpdesk.core.mail.MailReadingStatusUpdate;
import com.inet.helpdesk.i18n.LocalizationImpl;
import com.inet.helpdesk.notification.EmailErrorNotificationGroup;
import com.inet.notification.Notification;
import com.inet.notification.NotificationManager;
import com.inet.thread.job.manager.JobManager;
import com.inet.usersandgroups.api.user.UserAccountScope;
import com.icegreen.greenmail.store.MailFolder;
import com.icegreen.greenmail.store.StoredMessage;
import com.inet.helpdesk.core.ticketmanager.model.TicketVO;
import com.inet.helpdesk.mail.reader.EmailReader_Main;
import com.inet.usersandgroups.api.user.UserAccount;

import srv.mail.Mail;
import srv.mail.TicketIdIdentifier;

/**
 * The mail reader against the test mail server, as the scheduled cycle runs it: {@link EmailReader_Main#readMails()}.
 */
class MailReadingTest
{
    /**
     * Shared by all tests, so users and tickets created in one test remain in the database for the
     * later ones.
     */
    private static MailFixture fixture;

    @BeforeAll
    static void setUp() throws Exception
    {
        fixture = new MailFixture( "hd_test_ml_reading" );
    }

    @AfterAll
    static void tearDown() throws Exception
    {
        fixture.close();
    }

    /**
     * Opens a fresh connection for each query and returns the first column of the first row as a
     * string, or null when there is no row; further rows are ignored, so a COUNT query yields for
     * example "1".
     */
    private static String query( String sql ) throws Exception
    {
        try( Connection con = fixture.db.getFactory().getConnection(); Statement st = con.createStatement(); ResultSet rs = st.executeQuery( sql ) )
        {
            return rs.next() ? rs.getString( 1 ) : null;
        }
    }

    /** Reads the accounts once and waits until the inbox is empty. */
    private static void readMails() throws Exception
    {
        new EmailReader_Main().readMails();
        // The null check on the mailbox user keeps inboxCount from running before the fixture has
        // one; the test fails when await returns false.
        assertTrue( MailFixture.await( () -> fixture.supportBox != null && inboxCount() == 0 ), "the inbox is not emptied" );
    }

    /**
     * Counts the messages in the support user's IMAP inbox and turns checked exceptions into
     * IllegalStateException, so the method can be used inside the await lambda.
     */
    private static int inboxCount()
    {
        try
        {
            return fixture.mail.getManagers().getImapHostManager().getInbox( fixture.supportBox ).getMessageCount();
        }
        catch( Exception e )
        {
            throw new IllegalStateException( e );
        }
    }

    @Test
    void newMailBecomesTicketWithOwnerAttachmentAndAcknowledgement() throws Exception
    {
        UserAccount anna = MailFixture.createUser( "Anna Known", "anna@example.test" );
        // Builds a mixed message whose first part holds plain and HTML alternatives and whose
        // second part is a named attachment; the later check for the bold markup in the first step
        // shows the HTML alternative is stored rather than the plain one.
        MimeMultipart alternative = new MimeMultipart( "alternative" );
        MimeBodyPart plain = new MimeBodyPart();
        plain.setText( "The printer is broken.", "UTF-8" );
        MimeBodyPart html = new MimeBodyPart();
        html.setContent( "<html><body><p>The <b>printer</b> is broken.</p></body></html>", "text/html; charset=UTF-8" );
        alternative.addBodyPart( plain );
        alternative.addBodyPart( html );
        MimeBodyPart text = new MimeBodyPart();
        text.setContent( alternative );
        MimeBodyPart log = new MimeBodyPart();
        log.setText( "error 42", "UTF-8" );
        log.setFileName( "printer.log" );
        MimeMultipart mixed = new MimeMultipart( "mixed" );
        mixed.addBodyPart( text );
        mixed.addBodyPart( log );
        fixture.deliver( "Anna Known <anna@example.test>", "Printer broken", mixed, null );

        readMails();

        String id = query( "SELECT AufID FROM tblAuftraege WHERE DerBetreff = 'Printer broken'" );
        assertNotNull( id, "no ticket for the mail" );
        TicketVO ticket = TicketManager.getReaderForSystem().getTicket( Integer.parseInt( id ) );
        assertEquals( anna.getID(), ticket.getOwnerID() );
        // The name of the fixture's account is recorded on the ticket as the mailbox the mail came
        // in through.
        assertEquals( "er_support", query( "SELECT EmailEingang FROM tblAuftraege WHERE AufID = " + id ) );
        String firstStep = TicketManager.getReaderForSystem().getReaStepText( ticket.getInitialReaStepID() ).getText();
        assertTrue( firstStep.contains( "<b>printer</b>" ), firstStep );
        assertEquals( "anna@example.test", query( "SELECT EmailIn FROM tblRealisierung WHERE ReaID = " + ticket.getInitialReaStepID() ) );
        // Attachment rows are linked to the ticket through OwnerID.
        assertEquals( "printer.log", query( "SELECT FileName FROM tblAttachments WHERE OwnerID = " + id ) );

        // the mail of the new ticket and the account's acknowledgement
        assertTrue( MailFixture.await( () -> mailsTo( "anna@example.test" ).length == 2 ), "no acknowledgement" );
        // The first of the two messages is treated as the acknowledgement; TicketIdIdentifier must
        // resolve its subject back to the ticket's ID, and the subject starts like "Ticket 17
        // received" for ticket 17.
        MimeMessage ack = mailsTo( "anna@example.test" )[0];
        assertEquals( ticket.getID(), TicketIdIdentifier.testForIDs( ack.getSubject() ) );
        assertTrue( ack.getSubject().startsWith( "Ticket " + id + " received" ), ack.getSubject() );

        // an unknown sender, to an account that creates no users: the account's fallback owner owns the ticket
        UserAccount fallback = MailFixture.createUser( "Fred Fallback", "fred@example.test" );
        // The stored first account is read back, changed and written again; the finally block
        // restores the fixture's own account even if an assertion fails, so later tests read with
        // user creation turned back on.
        EmailAccount withFallback = EmailAccountList.valueOf( fixture.config.get( HDConfigKeys.MAIL_ACCOUNTS ) ).get( 0 );
        withFallback.setNewUser( false );
        withFallback.setFallbackOwnerGUID( fallback.getID() );
        fixture.setAccounts( withFallback );
        try
        {
            fixture.deliver( "bob@unknown.test", "Mouse lost", "Where is my mouse?", "text/plain; charset=UTF-8" );
            readMails();
            TicketVO unknown = TicketManager.getReaderForSystem().getTicket( Integer.parseInt( query( "SELECT AufID FROM tblAuftraege WHERE DerBetreff = 'Mouse lost'" ) ) );
            assertEquals( fallback.getID(), unknown.getOwnerID() );
        }
        finally
        {
            fixture.setAccounts( fixture.account );
        }
    }

    @Test
    void replyWithTicketReferenceAddsStepAndReopensClosedTicket() throws Exception
    {
        MailFixture.createUser( "Carl Closed", "carl@example.test" );
        fixture.deliver( "carl@example.test", "Scanner jammed", "The scanner is jammed.", "text/plain; charset=UTF-8" );
        readMails();
        // The ticket ID is read from the database because the mail reader, not the test, created
        // the ticket.
        int id = Integer.parseInt( query( "SELECT AufID FROM tblAuftraege WHERE DerBetreff = 'Scanner jammed'" ) );
        // Applying the action runs inside a privileged user scope, which try-with-resources closes
        // before the next read starts.
        try( UserAccountScope scope = UserAccountScope.createPrivileged() )
        {
            TicketManager.getManipulator().applyAction( id, new MutableReaStepData(), ReaStepTextVO.empty(), ActionManager.getInstance().get( 2 ), null );
        }
        // Status 300 is expected after action 2; the later check for 100 shows that the reply
        // changed the status.
        assertEquals( 300, TicketManager.getReaderForSystem().getTicket( id ).getStatusID() );
        // closed tickets may be reactivated by mail for a week
        fixture.config.put( HDConfigKeys.DEFAULT_TICKET_REACTIVATION_TIME, "7" );

        // The subject combines a reply prefix, the acknowledgement text and the reference from
        // Mail.getTicketReference, so the reader can attach the mail to this ticket instead of
        // opening a new one.
        fixture.deliver( "carl@example.test", "Re: Ticket " + id + " received " + Mail.getTicketReference( id ), "It is jammed again.", "text/plain; charset=UTF-8" );
        readMails();

        TicketVO ticket = TicketManager.getReaderForSystem().getTicket( id );
        assertEquals( 100, ticket.getStatusID() );
        List<ReaStepVO> steps = TicketManager.getReaderForSystem().getReaStepsForTicket( id );
        ReaStepVO answer = steps.get( steps.size() - 1 );
        // The newest step must be the mail answer, with action ID -9 and the mail body as its
        // text.
        assertEquals( -9, answer.getActionID() );
        assertEquals( "It is jammed again.", TicketManager.getReaderForSystem().getReaStepText( answer.getID() ).getText() );
        // A count of one over every subject containing the original one shows no second ticket was
        // created for the reply.
        assertEquals( "1", query( "SELECT COUNT(*) FROM tblAuftraege WHERE DerBetreff LIKE '%Scanner jammed%'" ) );
    }

    @Test
    void unprocessableMailGoesToTheErrorFolderOrDirectory() throws Exception
    {
        MailFixture.createUser( "Eve Error", "eve@example.test" );
        // the category is required from end users, and a mail has none: it can not be filed
        TestDatabase.execute( "INSERT INTO hd_test_ml_reading.tblSettings ( SetID, Selektion, Pflichtfeld ) VALUES ( 15, 1, 0 )" );
        // The mandatory field manager is told after every change of the settings table, here and
        // again in the finally block, so that it does not keep working with the previous rules.
        MandatoryFieldsManagerImpl.settingsCouldHaveChanged();
        try
        {
            fixture.deliver( "eve@example.test", "Cannot be filed", "No category.", "text/plain; charset=UTF-8" );
            readMails();
            // The unfiled mail is expected in the account's error folder, together with one error
            // mail to the sender and a notification naming the account and the English label of
            // the category field.
            assertTrue( inErrorFolder( "Cannot be filed" ) );
            assertTrue( MailFixture.await( () -> mailsTo( "eve@example.test" ).length == 1 ), "no error mail to the sender" );
            assertTrue( MailFixture.await( () -> NotificationManager.getInstance().getNotifications( EmailErrorNotificationGroup.KEY ).stream()
                                                                  .anyMatch( n -> n.getTitle().contains( "support" ) && n.getMessage() != null
                                                                      && n.getMessage().contains( Tickets.FIELD_CATEGORY_ID.getLabel( Locale.ENGLISH ) ) ) ),
                        "no notification" );

            // a POP3 account has no folders: the mail is written to the error directory
            EmailAccount pop3 = EmailAccountList.valueOf( fixture.config.get( HDConfigKeys.MAIL_ACCOUNTS ) ).get( 0 );
            pop3.setProtocol( "POP3" );
            // The port of the fixture's POP3 server replaces the IMAP port in the stored account.
            pop3.setPort( String.valueOf( fixture.mail.getPop3().getPort() ) );
            fixture.setAccounts( pop3 );
            fixture.deliver( "eve@example.test", "Cannot be filed either", "No category.", "text/plain; charset=UTF-8" );
            readMails();
            // Error mails of a POP3 account are written below the attachments folder of the data
            // directory, in the subdirectory named by EmailReader_Main.ERROR_MAILS; the first file
            // listed is checked, since it is the only mail of this test that goes there.
            Path dir = fixture.dataDir.resolve( "attachments" ).resolve( EmailReader_Main.ERROR_MAILS );
            try( Stream<Path> files = Files.list( dir ) )
            {
                Path file = files.findFirst().orElseThrow();
                assertTrue( file.getFileName().toString().endsWith( ".mim" ) );
                assertTrue( Files.readString( file ).contains( "Subject: Cannot be filed either" ) );
            }
        }
        finally
        {
            // Deleting every settings row, notifying the manager and restoring the account return
            // the shared fixture to the state the other tests expect.
            TestDatabase.execute( "DELETE FROM hd_test_ml_reading.tblSettings" );
            MandatoryFieldsManagerImpl.settingsCouldHaveChanged();
            fixture.setAccounts( fixture.account );
        }
    }

    @Test
    void parametersAndTriggerOfTheMailSetTicketValues() throws Exception
    {
        // The trigger script runs on each new incoming mail; for this sender it prefixes the
        // subject and sets a custom field, which is why the ticket is later looked up by the
        // changed subject.
        fixture.config.put( HDConfigKeys.TRIGGER_MAIL_NEW_IN, "if( sender == 'dora@example.test' ) { subject = 'Triggered: ' + subject; custom2 = 'from trigger'; }" );
        try
        {
            // The $$helpdesk parameter in the body sets custom1 to "Room 7".
            fixture.deliver( "dora@example.test", "Keyboard", "The keys stick. $$helpdesk(\"custom1\",\"Room 7\")", "text/plain; charset=UTF-8" );
            readMails();
        }
        finally
        {
            // Clearing the trigger in finally keeps it away from the other tests even if the read
            // throws.
            fixture.config.put( HDConfigKeys.TRIGGER_MAIL_NEW_IN, "" );
        }
        TicketVO ticket = TicketManager.getReaderForSystem().getTicket( Integer.parseInt( query( "SELECT AufID FROM tblAuftraege WHERE DerBetreff = 'Triggered: Keyboard'" ) ) );
        assertEquals( "Room 7", ticket.getCustom1() );
        assertEquals( "from trigger", ticket.getValue( Tickets.FIELD_CUSTOM_2 ) );
    }

    @Test
    void mailWithUnreadableAttachmentIsFiledAndCopiedAsideAndReadingGoesOn() throws Exception
    {
        fixture.deliver( "gina@example.test", "Read after the broken one", "Fine.", "text/plain; charset=UTF-8" );
        // the newest mail is read first: its attachment has an encoding that can not be decoded
        String raw = "From: gina@example.test\r\nTo: " + MailFixture.SUPPORT + "\r\nSubject: Broken attachment\r\nMIME-Version: 1.0\r\n"
            + "Content-Type: multipart/mixed; boundary=\"b\"\r\n\r\n--b\r\nContent-Type: text/plain\r\n\r\nSee the file.\r\n--b\r\n"
            + "Content-Type: application/octet-stream; name=\"data.bin\"\r\nContent-Disposition: attachment; filename=\"data.bin\"\r\n"
            + "Content-Transfer-Encoding: x-unknown\r\n\r\nabc\r\n--b--\r\n";
        // The raw text is parsed without a session and handed straight to the mailbox, bypassing
        // the fixture's deliver helper, so the unknown transfer encoding reaches the reader
        // unchanged.
        fixture.supportBox.deliver( new MimeMessage( null, new java.io.ByteArrayInputStream( raw.getBytes( java.nio.charset.StandardCharsets.US_ASCII ) ) ) );

        readMails();

        // Both mails must become tickets, showing that the broken attachment does not end the
        // read; the broken mail must also be copied to the error folder.
        assertNotNull( query( "SELECT AufID FROM tblAuftraege WHERE DerBetreff = 'Broken attachment'" ) );
        assertNotNull( query( "SELECT AufID FROM tblAuftraege WHERE DerBetreff = 'Read after the broken one'" ) );
        assertTrue( inErrorFolder( "Broken attachment" ) );
    }

    /** Whether the IMAP folder "HD Error Messages" of the support account holds a mail with the subject. */
    private static boolean inErrorFolder( String subject ) throws Exception
    {
        // The folder is null while it does not exist, and the empty list then yields false.
        MailFolder errors = fixture.mail.getManagers().getImapHostManager().getFolder( fixture.supportBox, "HD Error Messages" );
        for( StoredMessage msg : errors == null ? List.<StoredMessage>of() : errors.getMessages() )
        {
            if( subject.equals( msg.getMimeMessage().getSubject() ) )
            {
                return true;
            }
        }
        return false;
    }

    /** Reads the accounts once and waits until the reading has ended. */
    private static void readOnce() throws Exception
    {
        // Unlike readMails this does not wait for an empty inbox; after the pause it waits until
        // the job manager lists no jobs, and the pause makes it less likely that the wait ends at
        // once before the read has been scheduled.
        new EmailReader_Main().readMails();
        Thread.sleep( 200 );
        assertTrue( MailFixture.await( () -> JobManager.instance().informationAboutJobs().isEmpty() ), "the reading does not end" );
    }

    private static EmailAccount storedAccount()
    {
        // Parses the account list from the configuration on each call, so the error message that
        // the reader stored is visible to the test.
        return EmailAccountList.valueOf( fixture.config.get( HDConfigKeys.MAIL_ACCOUNTS ) ).get( 0 );
    }

    private static Notification connectionNotification()
    {
        // Builds both possible titles for the fixture's account and returns the first notification
        // carrying either one, or null, so one lookup finds the notification both before and after
        // the connection is restored.
        String failed = LocalizationImpl.getStaticInstance().getTranslation( "MAIL_CONNECT_FAIL", new Object[] { fixture.account.getDisplayString() } );
        String restored = LocalizationImpl.getStaticInstance().getTranslation( "MAIL_CONNECT_RESTORED", new Object[] { fixture.account.getDisplayString() } );
        return NotificationManager.getInstance().getNotifications().stream().filter( n -> n.getTitle().equals( failed ) || n.getTitle().equals( restored ) )
                                  .findFirst().orElse( null );
    }

    @Test
    void failedConnectionIsStoredShownAndNotifiedOnce() throws Exception
    {
        // The account is stored with a wrong password, and the finally block writes the fixture's
        // account back.
        EmailAccount wrong = storedAccount();
        wrong.setPasswordDecoded( "wrong" );
        fixture.setAccounts( wrong );
        try
        {
            readOnce();
            assertTrue( storedAccount().getErrorMessage().startsWith( "Error from Mail server" ), storedAccount().getErrorMessage() );
            MailReadingStatusUpdate.MailReadingFailedStatus status = MailReadingStatusUpdate.getMailReadingStatus();
            assertNotNull( status, "no banner" );
            assertTrue( status.message.contains( "support" ), status.message );
            // the first failure is only stored; from the second on the notification is raised, once
            assertEquals( null, connectionNotification() );
            readOnce();
            Notification notification = connectionNotification();
            assertNotNull( notification );
            assertTrue( notification.isCritical() );
            readOnce();
            // The third failure must yield the very same notification object, not a new one.
            assertSame( notification, connectionNotification() );

            // With the correct password stored again, one read must clear the stored error and the
            // banner, and the notification stays but is no longer critical.
            EmailAccount right = storedAccount();
            right.setPasswordDecoded( "secret" );
            fixture.setAccounts( right );
            readOnce();
            assertEquals( "", storedAccount().getErrorMessage() );
            assertEquals( null, MailReadingStatusUpdate.getMailReadingStatus() );
            assertFalse( connectionNotification().isCritical() );
        }
        finally
        {
            fixture.setAccounts( fixture.account );
        }
    }

    /**
     * Wraps the fixture's lookup so checked exceptions become IllegalStateException and the method
     * can be used inside await lambdas.
     */
    private static MimeMessage[] mailsTo( String address )
    {
        try
        {
            return fixture.mailsTo( address );
        }
        catch( Exception e )
        {
            throw new IllegalStateException( e );
        }
    }
}
