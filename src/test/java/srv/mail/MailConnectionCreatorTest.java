/*
 * Opens the inbox of an IMAP account through MailConnectionCreator against a GreenMail IMAP server
 * that each test starts on a free port and stops afterwards. With the right password the returned
 * folder is open and named INBOX. The store that was opened is handed back through the status
 * object, so the test closes the folder and the store separately. With a wrong password the call
 * fails with a HelpDeskServerException carrying the mail account open error code.
 */
package srv.mail;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import javax.mail.Folder;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;
import com.inet.helpdesk.config.EmailAccount;
import com.inet.helpdesk.core.error.HelpDeskErrorCodes;
import com.inet.helpdesk.core.error.HelpDeskServerException;

class MailConnectionCreatorTest {

    private GreenMail mailServer;

    @BeforeEach
    void start() {
        // Port 0 with a dynamic port lets the server pick a free one on the loopback address; the
        // account reads it back.
        mailServer = new GreenMail( new ServerSetup( 0, "127.0.0.1", ServerSetup.PROTOCOL_IMAP ).dynamicPort() );
        mailServer.start();
        // The account logs in with "support", the login given here, not with the mail address.
        mailServer.setUser( "support@example.test", "support", "secret" );
    }

    @AfterEach
    void stop() {
        mailServer.stop();
    }

    @Test
    void testActionConnectsAndReportsAWrongPassword() throws Exception {
        EmailAccount account = new EmailAccount();
        account.setAccount( "support" );
        account.setHost( "127.0.0.1" );
        account.setPort( String.valueOf( mailServer.getImap().getPort() ) );
        account.setPasswordDecoded( "secret" );

        MailConnectionCreator.SessionStoreStatus status = new MailConnectionCreator.SessionStoreStatus();
        Folder inbox = MailConnectionCreator.getConnectedFolder( account, status, 5000, 5000 );
        assertTrue( inbox.isOpen() );
        assertEquals( "INBOX", inbox.getFullName() );
        inbox.close( false );
        // Closing the folder does not close the store kept in the status object, so it is closed
        // here too.
        status.getStore().close();

        account.setPasswordDecoded( "wrong" );
        HelpDeskServerException ex = assertThrows( HelpDeskServerException.class,
                                                   () -> MailConnectionCreator.getConnectedFolder( account, new MailConnectionCreator.SessionStoreStatus(), 5000, 5000 ) );
        assertEquals( HelpDeskErrorCodes.MAIL_ACCOUNT_OPEN_ERROR, ex.getErrorCode() );
    }
}
