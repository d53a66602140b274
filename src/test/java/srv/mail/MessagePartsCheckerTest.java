/*
 * Builds multipart mails and writes each one out and parses it back, so it looks like a mail read
 * from a server. The test splits the parsed mail into parts with
 * MailAttachmentUtilities.fetchParts and passes them to MessagePartsChecker.checkParts. checkParts
 * puts the chosen body into a one-element array and adds attachments to a list. Its result reports
 * the mail type, an acknowledge text and a possible ticket id. One test covers an HTML/plain
 * alternative with a PDF; the other covers a delivery-status bounce and the black-listing of its
 * recipient.
 */
package srv.mail;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.activation.DataHandler;
import javax.mail.Session;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.util.ByteArrayDataSource;

import org.junit.jupiter.api.Test;

import com.inet.config.Configuration;
import com.inet.config.ConfigurationManager;
import com.inet.helpdesk.core.utils.AttachedFile;
import com.inet.helpdesk.core.utils.MailAttachmentUtilities;
import com.inet.helpdesk.core.utils.PartHandler;

import lang.EMailMsg;

class MessagePartsCheckerTest {

    private static final Session SESSION = Session.getInstance( new Properties() );

    /**
     * The bounce test relies on the 40 passed here: its body text is expected to be cut after 40
     * characters.
     */
    private final MessagePartsChecker checker = new MessagePartsChecker( new MailFileMethods(), new EMailMsg(), Map.of( "base", Boolean.FALSE ), 40, 1000 );

    /** Writes a mail out and reads it in again, as it comes from a mail server. */
    private static MimeMessage received( MimeMultipart content, String subject ) throws Exception {
        MimeMessage msg = new MimeMessage( SESSION );
        msg.setSubject( subject );
        msg.setContent( content );
        // saveChanges fills in the MIME headers, such as the multipart content type and boundary,
        // before the mail is written.
        msg.saveChanges();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        msg.writeTo( out );
        // Parsing the written bytes gives parts built from raw headers and encoded content instead
        // of the in-memory objects set above.
        return new MimeMessage( SESSION, new ByteArrayInputStream( out.toByteArray() ) );
    }

    private static MimeBodyPart part( String text, String type ) throws Exception {
        MimeBodyPart part = new MimeBodyPart();
        // The type string carries the charset, which ends up in the part's Content-Type header.
        part.setDataHandler( new DataHandler( new ByteArrayDataSource( text, type ) ) );
        return part;
    }

    /**
     * The text array and attachment list are output parameters that checkParts fills; "TicketID"
     * is the ticket word passed to it.
     */
    private MessagePartsChecker.CheckPartsResult check( MimeMessage msg, String[] text, List<AttachedFile> attachments ) throws Exception {
        List<PartHandler> parts = new ArrayList<>();
        MailAttachmentUtilities.fetchParts( msg, parts, false );
        return checker.checkParts( parts, text, attachments, true, "TicketID" );
    }

    @Test
    void takesHtmlBeforePlainTextAndWritesTheAttachments() throws Exception {
        MimeMultipart alternative = new MimeMultipart( "alternative" );
        alternative.addBodyPart( part( "Printer broken", "text/plain; charset=UTF-8" ) );
        alternative.addBodyPart( part( "<html><head><base href=\"http://x/\"></head><body>Printer broken</body></html>", "text/html; charset=UTF-8" ) );
        // Wrapping the alternative in a body part nests it inside the mixed multipart, next to the
        // attachment.
        MimeBodyPart wrapper = new MimeBodyPart();
        wrapper.setContent( alternative );
        MimeBodyPart pdf = new MimeBodyPart();
        // Three bytes, so the written attachment file can be checked by its size.
        pdf.setDataHandler( new DataHandler( new ByteArrayDataSource( new byte[] { 1, 2, 3 }, "application/pdf" ) ) );
        pdf.setFileName( "report.pdf" );
        MimeMultipart mixed = new MimeMultipart( "mixed" );
        mixed.addBodyPart( wrapper );
        mixed.addBodyPart( pdf );

        // One slot receives the body text that checkParts selects.
        String[] text = new String[1];
        List<AttachedFile> attachments = new ArrayList<>();
        MessagePartsChecker.CheckPartsResult result = check( received( mixed, "Printer" ), text, attachments );

        assertEquals( "text/html", result.getMailType() );
        // The HTML part wins over the plain one, and the base element is removed while the rest of
        // the document is kept.
        assertEquals( "<html><head></head><body>Printer broken</body></html>", text[0] );
        assertEquals( 1, attachments.size() );
        assertEquals( "report.pdf", attachments.get( 0 ).getFileName() );
        assertEquals( 3, Files.size( attachments.get( 0 ).getFile().toPath() ) );
        assertFalse( attachments.get( 0 ).isDeliveryStatusPart() );
        // The subject "Printer" contains no ticket word, so there is nothing to acknowledge and no
        // id.
        assertEquals( "", result.getAcknowledge() );
        assertNull( result.getPossibleId() );
        assertFalse( result.isErrorInAttachment() );
    }

    @Test
    void cutsALongTextAndFindsTheTicketOfABounce() throws Exception {
        // An empty configuration gives the default ticket word "TicketID", which the returned
        // mail's subject uses.
        ConfigurationManager.getInstance().setCurrent( new Configuration( null ) );
        MimeMessage original = new MimeMessage( SESSION );
        original.setSubject( "[TicketID 12KI] Printer" );
        original.setText( "Fixed" );
        MimeBodyPart returned = new MimeBodyPart();
        // The returned original mail is attached as message/rfc822; its subject carries ticket 12.
        returned.setContent( original, "message/rfc822" );
        // A delivery report holds three parts: a human-readable note, the machine-readable status,
        // and the returned mail.
        MimeMultipart report = new MimeMultipart( "report; report-type=delivery-status" );
        report.addBodyPart( part( "Delivery to the following recipient failed permanently: user@example.com, see below.", "text/plain" ) );
        report.addBodyPart( part( "Reporting-MTA: dns; mx.example.com\n\nFinal-Recipient: rfc822; user@example.com\nAction: failed\nStatus: 5.1.1\n",
                                  "message/delivery-status" ) );
        report.addBodyPart( returned );

        String[] text = new String[1];
        List<AttachedFile> attachments = new ArrayList<>();
        MessagePartsChecker.CheckPartsResult result = check( received( report, "Undelivered Mail" ), text, attachments );

        assertEquals( "text/plain", result.getMailType() );
        // The note's first 40 characters are followed by a blank line; passing text[0] as the
        // message shows the actual text if the check fails.
        assertTrue( text[0].startsWith( "Delivery to the following recipient failed permanently: user@example.com, see below.".substring( 0, 40 ) + "\n\n" ), text[0] );
        // The status part becomes DeliveryStatus.txt and the returned mail both Message.eml and
        // Message.txt, in that order.
        assertEquals( List.of( "DeliveryStatus.txt", "Message.eml", "Message.txt" ), attachments.stream().map( AttachedFile::getFileName ).toList() );
        assertTrue( result.getAcknowledge().startsWith( "complete message in attachment Message.txt" ) );
        // The possible id comes from the returned mail's subject and decodes to ticket 12.
        assertEquals( 12, TicketIdIdentifier.testForIDs( result.getPossibleId() ) );

        // the delivery status black-lists the address for the ticket, as the mail reader does with it
        AttachedFile status = attachments.get( 0 );
        assertTrue( status.isDeliveryStatusPart() );
        DeliveryStatusInformation dsi = new DeliveryStatusInformation( status.getFile() );
        // Action failed with status 5.1.1 is a permanent failure, since status codes of class 5
        // are permanent in the mail delivery status standard.
        assertTrue( dsi.isPermanentFailure() );
        assertEquals( "user@example.com", dsi.getRecipient() );
        BlackListHandler.addToBlackList( 12, dsi );
        // The address matches regardless of case, and the black list entry applies only to ticket
        // 12, so ticket 13 gets NONE.
        assertEquals( BlackListHandler.BlackListResponseType.BLACK_LIST, BlackListHandler.mailRecieved( 12, "User@Example.com" ) );
        assertEquals( BlackListHandler.BlackListResponseType.NONE, BlackListHandler.mailRecieved( 13, "user@example.com" ) );
    }
}
