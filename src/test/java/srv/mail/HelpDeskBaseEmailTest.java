/*
 * Sends an HTML mail from an anonymous HelpDeskBaseEmail to an in-process GreenMail SMTP server,
 * then checks the subject, body, sender and recipient that arrive. It also checks that the send
 * goes exactly once through the static sender object. The global configuration points the SMTP
 * host and port at that server. Afterwards the server is stopped and the sender object is cleared,
 * and a second send must throw and add one entry to the "helpdeskmail" event log. The sender
 * object is static shared state, so it is reset in finally.
 */
package srv.mail;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import javax.mail.MessagingException;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import org.junit.jupiter.api.Test;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetupTest;
import com.inet.config.ConfigKey;
import com.inet.config.Configuration;
import com.inet.config.ConfigurationManager;
import com.inet.logging.EventLog;

class HelpDeskBaseEmailTest {

    /** A mail with a fixed subject, text and recipient. */
    private static HelpDeskBaseEmail mail( String to ) {
        // The subclass only supplies the subject, HTML text and recipients; sending itself is
        // inherited.
        return new HelpDeskBaseEmail() {
            @Override
            public String getSubject() {
                return "[TicketID 12KI] Printer";
            }

            @Override
            public String getMessage() {
                return "<html><body><p>Fixed</p></body></html>";
            }

            @Override
            public InternetAddress[] getTo() throws MessagingException {
                return InternetAddress.parse( to );
            }
        };
    }

    @Test
    void sendsThroughTheSenderObjectToTheSmtpServerAndLogsAFailure() throws Exception {
        // A dynamic port avoids clashes with ports already in use, so the real port is read back
        // for the configuration below.
        GreenMail smtp = new GreenMail( ServerSetupTest.SMTP.dynamicPort() );
        smtp.start();
        AtomicInteger sends = new AtomicInteger();
        try {
            Configuration config = new Configuration( null );
            config.put( ConfigKey.MAIL_SMTPHOST, "127.0.0.1" );
            config.put( ConfigKey.MAIL_SMTPPORT, String.valueOf( smtp.getSmtp().getPort() ) );
            // Replacing the current configuration is what sends the mail to the test server
            // instead of a configured host.
            ConfigurationManager.getInstance().setCurrent( config );
            // The sender object receives the prepared mail and must call sendMail itself; this one
            // counts the call first, so the last assertion proves the mail went through it once.
            HelpDeskBaseEmail.setSenderObj( method -> {
                sends.incrementAndGet();
                method.sendMail();
            } );

            HelpDeskBaseEmail mail = mail( "user@example.com" );
            mail.send( new InternetAddress( "helpdesk@example.com" ) );

            MimeMessage[] received = smtp.getReceivedMessages();
            assertEquals( 1, received.length );
            assertEquals( "[TicketID 12KI] Printer", received[0].getSubject() );
            assertEquals( "helpdesk@example.com", received[0].getFrom()[0].toString() );
            assertEquals( "user@example.com", received[0].getAllRecipients()[0].toString() );
            assertEquals( true, received[0].isMimeType( "text/html" ) );
            // The body is trimmed because the transfer can add line breaks around the HTML.
            assertEquals( "<html><body><p>Fixed</p></body></html>", GreenMailUtil.getBody( received[0] ).trim() );
            // getSender reports the address given to send.
            assertEquals( "helpdesk@example.com", mail.getSender().toString() );
            assertEquals( 1, sends.get() );
        } finally {
            smtp.stop();
            // Clearing the sender object keeps the counting lambda out of the failure check below
            // and out of later tests.
            HelpDeskBaseEmail.setSenderObj( null );
        }

        // the server is gone: the failure is thrown and logged in the mail error log
        List<EventLog.Entry> log = EventLog.<Object>register( "helpdeskmail" ).getEntries();
        // The log is registered by name and may already hold entries, so only the growth from this
        // size is checked.
        int logged = log.size();
        // The server was stopped in finally, so connecting fails and send must throw.
        assertThrows( MessagingException.class, () -> mail( "user@example.com" ).send( null ) );
        log = EventLog.<Object>register( "helpdeskmail" ).getEntries();
        assertEquals( logged + 1, log.size() );
        assertEquals( "EmailCouldNotBeSent", log.get( logged ).getType() );
    }
}
