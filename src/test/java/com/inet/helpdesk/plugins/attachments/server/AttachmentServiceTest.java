/*
 * Tests the attachment service against a MariaDB test database and a temporary data directory. The
 * service stores attachments through the external image adder and reads them back, copies them and
 * deletes them. It also turns inline images in HTML into stored attachments, and display providers
 * pick and render an attachment by its file name. The service is registered in the shared plug-in
 * manager, and the configuration points at the temporary directory once for the whole class, so
 * all tests share both. Each test uses its own owner ids (7 to 9, 20, 30), so rows one test stores
 * do not show up in another's queries.
 */
package com.inet.helpdesk.plugins.attachments.server;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.file.Path;
import java.sql.Connection;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.inet.config.Configuration;
import com.inet.helpdesk.attachmentdisplay.AttachmentDisplay;
import com.inet.helpdesk.attachmentdisplay.CalendarAttachmentDisplayProvider;
import com.inet.helpdesk.attachmentdisplay.ClearReportsAttachmentDisplayProvider;
import com.inet.helpdesk.attachmentdisplay.HtmlTextAttachmentDisplayProvider;
import com.inet.helpdesk.attachmentdisplay.ImageAttachmentDisplayProvider;
import com.inet.helpdesk.attachmentdisplay.MailAttachmentDisplayProvider;
import com.inet.helpdesk.attachmentdisplay.PDFAttachmentDisplayProvider;
import com.inet.helpdesk.attachmentdisplay.PlainTextAttachmentDisplayProvider;
import com.inet.helpdesk.attachmentdisplay.VCardPackageAttachmentDisplayProvider;
import com.inet.helpdesk.attachmentdisplay.VideoAttachmentDisplayProvider;
import com.inet.helpdesk.attachmentdisplay.ZipAttachmentDisplayProvider;
import com.inet.helpdesk.core.attachmentdisplay.AttachmentDisplayProvider;
import com.inet.config.ConfigurationManager;
import com.inet.helpdesk.config.AppDataLocation;
import com.inet.helpdesk.config.HDConfigKeys;
import com.inet.helpdesk.TestDatabase;
import com.inet.helpdesk.core.data.TicketAttachmentsDuplicatorExtension.AttachmentDuplicationResult;
import com.inet.helpdesk.plugins.attachments.server.model.AttachmentFileRow;
import com.inet.helpdesk.plugins.attachments.server.model.AttachmentRow;
import com.inet.helpdesk.plugins.attachments.shared.AttachmentFilePathBuilder;
import com.inet.helpdesk.plugins.attachments.shared.AttachmentOwnerType;
import com.inet.helpdesk.plugins.attachments.shared.model.AttachmentKey;
import com.inet.helpdesk.shared.rpc.LargeContent;
import com.inet.http.ClientMessageException;
import com.inet.id.GUID;
import com.inet.lib.json.Json;
import com.inet.plugin.ServerPluginManager;
import com.inet.shared.http.upload.AttachmentType;
import com.inet.usersandgroups.api.user.MutableUserData;
import com.inet.usersandgroups.api.user.UserAccountType;
import com.inet.usersandgroups.api.user.UserManager;

/**
 * Attachments stored in MariaDB (database hd_test_att) and below the data directory.
 */
public class AttachmentServiceTest {

    /**
     * Name of the database that TestDatabase creates for this class.
     */
    static final String              DB      = "hd_test_att";

    static final String              SERVER  = "jdbc:mariadb://127.0.0.1:3306/";

    /**
     * One service for all tests; this same instance is registered before the tests and
     * unregistered after them.
     */
    static final AttachmentService   SERVICE = new AttachmentService();

    /**
     * Gives the connection factory that the step copy uses; it is closed after all tests.
     */
    static TestDatabase              db;

    /**
     * Static so the class-level setup can use it; all attachment files are written below this
     * directory.
     */
    @TempDir
    static Path                      dir;

    @BeforeAll
    static void createDatabase() throws Exception {
        db = TestDatabase.create( DB );
        ServerPluginManager.getInstance().register( AttachmentService.class, SERVICE );
        // A new configuration made current that holds only the data directory, so AppDataLocation
        // resolves attachment files below the temporary directory.
        Configuration config = new Configuration( null );
        config.put( HDConfigKeys.APPDATA_LOCATION, dir.toString() );
        ConfigurationManager.getInstance().setCurrent( config );
    }

    @AfterAll
    static void dropDatabase() throws Exception {
        // Unregistered before the database is closed, so the shared manager keeps no service for
        // later test classes in the same JVM.
        ServerPluginManager.getInstance().unregister( AttachmentService.class, SERVICE );
        db.close();
    }

    /**
     * The stream provider returns a new stream over the same bytes on each call, so the content
     * can be read more than once; the size is the array length.
     */
    static LargeContent content( String name, byte[] data, AttachmentType type ) {
        LargeContent lc = new LargeContent( new LargeContent.InputStreamProvider() {
            @Override
            public InputStream getStream() {
                return new ByteArrayInputStream( data );
            }

            @Override
            public long getSize() {
                return data.length;
            }
        } );
        lc.setName( name );
        lc.setContentType( type );
        lc.setLastModified( 1000 );
        return lc;
    }

    /**
     * Opens the stored file below the data directory by its relative path and reads it all.
     * getAttachmentFile returns null once the file is gone, as the delete test asserts, so this
     * helper is for files that exist.
     */
    static byte[] stored( AttachmentFileRow file ) throws Exception {
        try( InputStream in = AppDataLocation.getAttachmentFile( file.getFilePath() ).getInputStream() ) {
            return in.readAllBytes();
        }
    }

    @Test
    void storeReadDuplicateDelete() throws Exception {
        // The adder takes the owner type, the owner id, a second id (-1 for autotexts here) and
        // the content.
        ExternalImageAttachmentAdder adder = new ExternalImageAttachmentAdder( SERVICE );
        byte[] logo = { 1, 2, 3, 4 };
        // Only the last segment of the Windows-style name is kept: C:\img\logo.png becomes
        // logo.png in Attachments/autotext/7/-1/logo.png.
        String path = adder.addAttachment( AttachmentOwnerType.AutoTextAttachment, 7, -1, content( "C:\\img\\logo.png", logo, AttachmentType.EmbeddedImage ) )
                           .getRESTfulFilePath();
        assertEquals( "Attachments/autotext/7/-1/logo.png", path );
        // A ticket attachment of owner 7 with second id 3; the step copy further down reads it.
        adder.addAttachment( AttachmentOwnerType.TicketAttachment, 7, 3, content( "notes.txt", "hi".getBytes(), AttachmentType.Attachment ) );

        // Only autotext 7 is asked for, and the result has one row, so the ticket attachment with
        // the same owner id 7 is kept apart by its owner type.
        Map<AttachmentRow, AttachmentFileRow> data = SERVICE.getFullAttachmentDataFor( AttachmentOwnerType.AutoTextAttachment, List.of( 7 ) );
        assertEquals( 1, data.size() );
        AttachmentRow row = data.keySet().iterator().next();
        // Embedded follows from the EmbeddedImage type, and the length is the 4 bytes of logo.
        assertTrue( row.isEmbedded() );
        assertEquals( 4, row.getFileLength() );
        assertArrayEquals( logo, stored( data.get( row ) ) );
        // The RESTful path is given with a trailing slash, and the key made from it must find the
        // same row.
        AttachmentKey key = AttachmentFilePathBuilder.convertRestfulPathToKey( path + "/" );
        assertEquals( row, SERVICE.getAttachment( key ) );

        // the copy shares the stored file; the file goes with the last attachment that uses it
        List<AttachmentKey> copies = new AttachmentDuplicator( SERVICE ).duplicateAttachments( List.of( key ), AttachmentOwnerType.AutoTextAttachment, 8, -1, -1 );
        // The copy keeps the file name and takes the new owner 8 with the same -1 second id.
        assertEquals( List.of( new AttachmentKey( AttachmentOwnerType.AutoTextAttachment, 8, -1, "logo.png" ) ), copies );
        // The file row is found by checksum and length, the pair that lets several attachments
        // share one stored file.
        AttachmentFileRow file = SERVICE.getAttachmentFile( row.getChecksum(), row.getFileLength() );
        SERVICE.deleteAttachment( AttachmentOwnerType.AutoTextAttachment, 7, -1, "logo.png" );
        // After the first of the two attachments is deleted, the shared file can still be read.
        assertArrayEquals( logo, stored( file ) );
        SERVICE.deleteAttachment( AttachmentOwnerType.AutoTextAttachment, 8, -1, "logo.png" );
        // Deleting the last attachment that uses the file removes both the file row and the file
        // on disk.
        assertNull( SERVICE.getAttachmentFile( row.getChecksum(), row.getFileLength() ) );
        assertNull( AppDataLocation.getAttachmentFile( file.getFilePath() ) );
        assertTrue( SERVICE.getFullAttachmentDataFor( AttachmentOwnerType.AutoTextAttachment, List.of( 7, 8 ) ).isEmpty() );

        // a ticket step copied to a new ticket step takes its attachments along
        try( Connection con = db.getFactory().getConnection() ) {
            // Copies the attachments of owner 7, id 3 to owner 9, id 4; notes.txt is not embedded,
            // so both flags in the result are true.
            AttachmentDuplicationResult result = new TicketAttachmentsDuplicator( SERVICE ).duplicateAttachments( con, 7, 3, 9, 4 );
            assertTrue( result.isAtLeastOneAttDuplicated() && result.isNonEmbeddedAttIncluded() );
            // Owner 7 has nothing under id 5, so nothing is copied.
            assertFalse( new TicketAttachmentsDuplicator( SERVICE ).duplicateAttachments( con, 7, 5, 9, 6 ).isAtLeastOneAttDuplicated() );
        }
        // The copy is listed under its original file name.
        assertEquals( List.of( "notes.txt" ), SERVICE.getFileNamesFromAttachments( AttachmentOwnerType.TicketAttachment, 9, 4 ) );
    }

    @Test
    void inlineImagesBecomeAttachments() throws Exception {
        ExternalImageAttachmentAdder adder = new ExternalImageAttachmentAdder( SERVICE );
        // image.png already exists for autotext 20, so a converted inline image has to get another
        // name.
        adder.addAttachment( AttachmentOwnerType.AutoTextAttachment, 20, -1, content( "image.png", new byte[] { 9 }, AttachmentType.EmbeddedImage ) );
        // One inline image is a data URL written with upper-case tag and attribute names; the
        // other links to the existing attachment.
        String html = "<p><IMG alt=x SRC=\"data:image/png;base64,AAEC\"><img src='Attachments/autotext/20/-1/image.png'></p>";
        String changed = adder.convertExternalImagesToAttachments( AttachmentOwnerType.AutoTextAttachment, 20, -1, html );
        // Only the data URL is replaced, by the path of a new attachment named image_1.png,
        // because image.png is taken. The upper-case spelling and the other image stay as they
        // were.
        assertEquals( "<p><IMG alt=x SRC=\"Attachments/autotext/20/-1/image_1.png\"><img src='Attachments/autotext/20/-1/image.png'></p>", changed );
        AttachmentRow row = SERVICE.getAttachment( new AttachmentKey( AttachmentOwnerType.AutoTextAttachment, 20, -1, "image_1.png" ) );
        assertTrue( row.isEmbedded() );
        // The new file holds the bytes the data URL carried.
        assertArrayEquals( new byte[] { 0, 1, 2 }, stored( SERVICE.getAttachmentFile( row.getChecksum(), row.getFileLength() ) ) );
        // A second pass finds no data URL left and returns null instead of the unchanged text.
        assertNull( adder.convertExternalImagesToAttachments( AttachmentOwnerType.AutoTextAttachment, 20, -1, changed ) );
    }

    @Test
    void displayProvidersPickTheirAttachments() throws Exception {
        ServerPluginManager spm = ServerPluginManager.getInstance();
        // The list order matches names below: the name at each index must pick the provider at the
        // same index.
        List<AttachmentDisplayProvider> providers = List.of( new MailAttachmentDisplayProvider(), new ImageAttachmentDisplayProvider(),
                                                             new VideoAttachmentDisplayProvider(), new PlainTextAttachmentDisplayProvider(),
                                                             new HtmlTextAttachmentDisplayProvider(), new ClearReportsAttachmentDisplayProvider(),
                                                             new VCardPackageAttachmentDisplayProvider(), new CalendarAttachmentDisplayProvider(),
                                                             new PDFAttachmentDisplayProvider(), new ZipAttachmentDisplayProvider() );
        // The providers are registered for this test alone and removed in finally, because the
        // plug-in manager is shared.
        providers.forEach( p -> spm.register( AttachmentDisplayProvider.class, p ) );
        try {
            // a.PNG shows that the extension is matched without regard to case.
            String[] names = { "mail.eml", "a.PNG", "clip.mp4", "notes.txt", "page.html", "sales.rpt", "people.vcf", "meeting.ics", "doc.pdf", "all.zip" };
            for( int i = 0; i < names.length; i++ ) {
                // Only the file name changes from row to row, so the name alone decides the
                // provider.
                AttachmentRow row = new AttachmentRow( new AttachmentKey( AttachmentOwnerType.TicketAttachment, 1, 1, names[i] ), -1, "00", 1, 0, false );
                assertEquals( providers.get( i ), AttachmentDisplay.findProvider( row ), names[i] );
            }
            // An extension that no provider handles gives null.
            assertNull( AttachmentDisplay.findProvider( new AttachmentRow( new AttachmentKey( AttachmentOwnerType.TicketAttachment, 1, 1, "x.bin" ), -1, "00", 1, 0, false ) ) );

            ExternalImageAttachmentAdder adder = new ExternalImageAttachmentAdder( SERVICE );
            // A small mail with CRLF line ends; the angle brackets in its body show that the HTML
            // view escapes them.
            String mail = "From: Ann <ann@example.com>\r\nTo: desk@example.com\r\nSubject: Printer\r\nContent-Type: text/plain\r\n\r\nIt <jams>.\r\n";
            adder.addAttachment( AttachmentOwnerType.TicketAttachment, 30, 1, content( "mail.eml", mail.getBytes(), AttachmentType.Attachment ) );
            // The FN value is folded: the continuation line starts with white space, so unfolding
            // drops one space and gives "Ann Lee".
            adder.addAttachment( AttachmentOwnerType.TicketAttachment, 30, 1,
                                 content( "people.vcf", "BEGIN:VCARD\r\nFN:Ann\r\n  Lee\r\nEND:VCARD\r\n".getBytes(), AttachmentType.Attachment ) );
            AttachmentDisplay display = new AttachmentDisplay();
            // With no current user the request is refused with a ClientMessageException.
            assertThrows( ClientMessageException.class, () -> display.invoke( null, null, request( "Attachments/ticket/30/1/mail.eml" ) ) );
            // Making any standard account current is enough for the same request to pass.
            UserManager.getInstance().setCurrentUserAccount( UserManager.getInstance().createUserAccount( UserAccountType.Standard, new MutableUserData() ) );
            AttachmentDisplay.AttachmentDataResponse answer = display.invoke( null, null, request( "Attachments/ticket/30/1/mail.eml" ) );
            // A mail is shown as HTML text, with headers as table rows and the body in a pre
            // element where < and > are escaped.
            assertEquals( "htmltext", answer.getDisplayType() );
            assertTrue( answer.getSourceOrContent().contains( "<tr><th>Subject</th><td>Printer</td></tr>" ), answer.getSourceOrContent() );
            assertTrue( answer.getSourceOrContent().contains( "<pre class=\"attachmentdisplay-mailbody\">It &lt;jams&gt;." ), answer.getSourceOrContent() );
            // A vCard comes back as JSON, with one object per card and the values of each property
            // in a list.
            assertEquals( "[{\"FN\":[\"Ann Lee\"]}]", display.invoke( null, null, request( "Attachments/ticket/30/1/people.vcf" ) ).getSourceOrContent() );
            // A path with no attachment behind it is refused as well.
            assertThrows( ClientMessageException.class, () -> display.invoke( null, null, request( "Attachments/ticket/30/1/none.txt" ) ) );
        } finally {
            // Clears the current user and removes the providers even when an assertion failed.
            UserManager.getInstance().setCurrentUserAccount( null );
            providers.forEach( p -> spm.unregister( AttachmentDisplayProvider.class, p ) );
        }
    }

    /**
     * The request is built by turning a map into JSON and back, so the path is set the same way a
     * client's JSON would set it.
     */
    static AttachmentDisplay.AttachmentDataRequest request( String path ) {
        return new Json().fromJson( new Json().toJson( Map.of( "path", path ) ), AttachmentDisplay.AttachmentDataRequest.class );
    }
}
