package com.inet.helpdesk.attachmentdisplay;

import java.util.Locale;

import com.inet.helpdesk.plugins.attachments.server.model.AttachmentRow;

/**
 * Shows report template files (.rpt) as a thumbnail tile with the file name that opens the report
 * file.
 */
public class ClearReportsAttachmentDisplayProvider extends AbstractAttachmentDisplayProvider {

    /**
     * Creates the provider.
     */
    public ClearReportsAttachmentDisplayProvider() {
        super( DISPLAYTYPE_THUMBNAIL, mime -> false );
    }

    @Override
    public boolean isResponsible( String displayType, AttachmentRow attachment ) {
        return getType().equals( displayType ) && attachment.getFileName().toLowerCase( Locale.ROOT ).endsWith( ".rpt" );
    }

    @Override
    public String getSourceOrContent( String displayType, AttachmentRow attachment ) {
        return "<a class=\"attachmentdisplay-thumbnail\" href=\"" + getUrl( attachment ) + "\" target=\"_blank\">"
                        + escapeHtml( attachment.getFileName() ) + "</a>";
    }
}
