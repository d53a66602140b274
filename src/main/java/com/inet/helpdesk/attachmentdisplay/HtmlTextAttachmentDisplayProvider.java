package com.inet.helpdesk.attachmentdisplay;

import java.io.IOException;
import java.io.UncheckedIOException;

import com.inet.helpdesk.plugins.attachments.server.model.AttachmentRow;

/**
 * Shows HTML files (text/html) in a sandboxed frame, so that their scripts do not run.
 */
public class HtmlTextAttachmentDisplayProvider extends AbstractAttachmentDisplayProvider {

    /**
     * Creates the provider.
     */
    public HtmlTextAttachmentDisplayProvider() {
        super( DISPLAYTYPE_HTMLTEXT, mime -> mime.equals( "text/html" ) );
    }

    /**
     * {@inheritDoc}
     * @throws UncheckedIOException if the content can not be read
     */
    @Override
    public String getSourceOrContent( String displayType, AttachmentRow attachment ) {
        try {
            return "<iframe class=\"attachmentdisplay-htmltext\" sandbox=\"\" srcdoc=\"" + escapeHtml( readText( attachment ) ) + "\"></iframe>";
        } catch( IOException e ) {
            throw new UncheckedIOException( e );
        }
    }
}
