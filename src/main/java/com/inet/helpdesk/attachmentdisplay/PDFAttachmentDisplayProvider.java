package com.inet.helpdesk.attachmentdisplay;

import com.inet.helpdesk.plugins.attachments.server.model.AttachmentRow;

/**
 * Shows PDF files in a frame, for the browser's PDF viewer.
 */
public class PDFAttachmentDisplayProvider extends AbstractAttachmentDisplayProvider {

    /**
     * Creates the provider.
     */
    public PDFAttachmentDisplayProvider() {
        super( DISPLAYTYPE_PDF, mime -> mime.equals( "application/pdf" ) );
    }

    @Override
    public String getSourceOrContent( String displayType, AttachmentRow attachment ) {
        return "<iframe class=\"attachmentdisplay-pdf\" src=\"" + getUrl( attachment ) + "\"></iframe>";
    }
}
