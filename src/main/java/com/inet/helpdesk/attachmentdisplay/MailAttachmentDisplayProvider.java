/*
 * Renders a stored mail (MIME type message/rfc822) into one HTML block and caches it.
 * getSourceOrContent builds a key from checksum, length and client locale, and on a miss parses
 * the stream with JavaMail and passes the message to render. render writes the header table, then
 * has collectParts walk the MIME tree for the first HTML text, the first plain text and the
 * attachment names. sessionDestroyed empties the cache once the counted sessions fall to zero.
 */
package com.inet.helpdesk.attachmentdisplay;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import javax.mail.Address;
import javax.mail.Message.RecipientType;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Part;
import javax.mail.Session;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;
import javax.servlet.http.HttpSessionEvent;
import javax.servlet.http.HttpSessionListener;

import com.inet.helpdesk.plugins.attachments.server.model.AttachmentRow;
import com.inet.http.servlet.ClientLocale;

/**
 * Shows stored mails (.eml, .mim) as HTML: the header fields, the text (an HTML text in a sandboxed
 * frame, else the plain text) and the names of the mail's attachments. The rendered mails are kept
 * while users are signed in: the cache is emptied when the last HTTP session ends.
 */
public class MailAttachmentDisplayProvider extends AbstractAttachmentDisplayProvider implements HttpSessionListener {

    /**
     * Rendered HTML by checksum, length and locale; a concurrent map because several requests may
     * read and fill it at once.
     */
    private final Map<String, String> cache    = new ConcurrentHashMap<>();

    private final AtomicInteger       sessions = new AtomicInteger();

    /**
     * Creates the provider.
     */
    public MailAttachmentDisplayProvider() {
        super( DISPLAYTYPE_HTMLTEXT, mime -> mime.equals( "message/rfc822" ) );
    }

    /**
     * {@inheritDoc}
     * @throws UncheckedIOException if the mail can not be read
     */
    @Override
    public String getSourceOrContent( String displayType, AttachmentRow attachment ) {
        Locale locale = ClientLocale.getThreadLocale();
        // The locale is part of the key because the labels and the sent date are formatted for it,
        // so one mail read in two locales is stored twice.
        String key = attachment.getChecksum() + "-" + attachment.getFileLength() + "-" + locale.toLanguageTag();
        String html = cache.get( key );
        if( html == null ) {
            try( InputStream in = openContent( attachment ) ) {
                // An empty Properties suffices here: the Session only serves to parse the stream.
                html = render( new MimeMessage( Session.getInstance( new Properties() ), in ), locale );
            } catch( IOException e ) {
                throw new UncheckedIOException( e );
            } catch( MessagingException e ) {
                // Wrapping in an IOException first gives the UncheckedIOException a cause whose
                // message AttachmentDisplay.invoke puts into its not-readable error.
                throw new UncheckedIOException( new IOException( e ) );
            }
            cache.put( key, html );
        }
        return html;
    }

    @Override
    public void sessionCreated( HttpSessionEvent se ) {
        sessions.incrementAndGet();
    }

    @Override
    public void sessionDestroyed( HttpSessionEvent se ) {
        // Resetting to zero keeps the count from staying below zero when more sessions end than
        // were seen starting.
        if( sessions.decrementAndGet() <= 0 ) {
            sessions.set( 0 );
            cache.clear();
        }
    }

    private static String render( MimeMessage mail, Locale locale ) throws MessagingException, IOException {
        StringBuilder html = new StringBuilder( "<div class=\"attachmentdisplay-mail\"><table class=\"attachmentdisplay-mailheader\">" );
        headerRow( html, "attachmentdisplay.mail.from", addresses( mail.getFrom() ) );
        headerRow( html, "attachmentdisplay.mail.to", addresses( mail.getRecipients( RecipientType.TO ) ) );
        headerRow( html, "attachmentdisplay.mail.cc", addresses( mail.getRecipients( RecipientType.CC ) ) );
        // A missing sent date leaves out the row; otherwise it shows a medium date and short time
        // in the client's locale.
        headerRow( html, "attachmentdisplay.mail.date",
                   mail.getSentDate() == null ? null : DateFormat.getDateTimeInstance( DateFormat.MEDIUM, DateFormat.SHORT, locale ).format( mail.getSentDate() ) );
        headerRow( html, "attachmentdisplay.mail.subject", mail.getSubject() );
        html.append( "</table>" );
        // Index 0 holds the first HTML text, index 1 the first plain text.
        String[] texts = new String[2];
        List<String> attachments = new ArrayList<>();
        collectParts( mail, texts, attachments );
        // The HTML text wins: for a multipart/alternative mail with both, only the HTML goes into
        // the sandboxed frame.
        if( texts[0] != null ) {
            html.append( "<iframe class=\"attachmentdisplay-mailbody\" sandbox=\"\" srcdoc=\"" ).append( escapeHtml( texts[0] ) ).append( "\"></iframe>" );
        } else if( texts[1] != null ) {
            html.append( "<pre class=\"attachmentdisplay-mailbody\">" ).append( escapeHtml( texts[1] ) ).append( "</pre>" );
        }
        if( !attachments.isEmpty() ) {
            html.append( "<ul class=\"attachmentdisplay-mailattachments\">" );
            for( String name : attachments ) {
                html.append( "<li>" ).append( escapeHtml( name ) ).append( "</li>" );
            }
            html.append( "</ul>" );
        }
        return html.append( "</div>" ).toString();
    }

    /**
     * Finds the first HTML text (texts[0]), the first plain text (texts[1]) and the names of the
     * attached files of a part and its children.
     */
    private static void collectParts( Part part, String[] texts, List<String> attachments ) throws MessagingException, IOException {
        String fileName = part.getFileName();
        // A part counts as an attachment if marked so or if it has a file name and is not a
        // container; an unnamed attachment is listed as "?".
        if( Part.ATTACHMENT.equalsIgnoreCase( part.getDisposition() ) || ( fileName != null && !part.isMimeType( "multipart/*" ) ) ) {
            attachments.add( fileName == null ? "?" : fileName );
        } else if( part.isMimeType( "text/html" ) && texts[0] == null ) {
            texts[0] = String.valueOf( part.getContent() );
        } else if( part.isMimeType( "text/plain" ) && texts[1] == null ) {
            texts[1] = String.valueOf( part.getContent() );
        } else if( part.isMimeType( "multipart/*" ) ) {
            Multipart multipart = (Multipart)part.getContent();
            for( int i = 0; i < multipart.getCount(); i++ ) {
                collectParts( multipart.getBodyPart( i ), texts, attachments );
            }
        }
    }

    private static String addresses( Address[] addresses ) {
        // Null for no addresses, so headerRow leaves out the row.
        return addresses == null || addresses.length == 0 ? null : InternetAddress.toUnicodeString( addresses );
    }

    private static void headerRow( StringBuilder html, String labelKey, String value ) {
        if( value != null ) {
            html.append( "<tr><th>" ).append( escapeHtml( AttachmentDisplay.MSG.getMsg( labelKey ) ) ).append( "</th><td>" ).append( escapeHtml( value ) )
                .append( "</td></tr>" );
        }
    }
}
