package com.inet.helpdesk.attachmentdisplay;

import java.io.IOException;
import java.io.UncheckedIOException;

import com.inet.helpdesk.plugins.attachments.server.model.AttachmentRow;

/**
 * Shows plain text files (text/plain, text/csv) with their text, read as UTF-8.
 */
public class PlainTextAttachmentDisplayProvider extends AbstractAttachmentDisplayProvider {

    /**
     * Creates the provider.
     */
    public PlainTextAttachmentDisplayProvider() {
        super( DISPLAYTYPE_PLAINTEXT, mime -> mime.equals( "text/plain" ) || mime.equals( "text/csv" ) );
    }

    /**
     * {@inheritDoc}
     * @throws UncheckedIOException if the content can not be read
     */
    @Override
    public String getSourceOrContent( String displayType, AttachmentRow attachment ) {
        try {
            return "<pre class=\"attachmentdisplay-plaintext\">" + escapeHtml( readText( attachment ) ) + "</pre>";
        } catch( IOException e ) {
            throw new UncheckedIOException( e );
        }
    }
}
