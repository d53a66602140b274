/*
 * Answers image attachments, any MIME type starting with "image/", with an img element that loads
 * the file from its attachment URL.
 */
package com.inet.helpdesk.attachmentdisplay;

import com.inet.helpdesk.plugins.attachments.server.model.AttachmentRow;

/**
 * Shows images (image/*) as an img element.
 */
public class ImageAttachmentDisplayProvider extends AbstractAttachmentDisplayProvider {

    /**
     * Creates the provider.
     */
    public ImageAttachmentDisplayProvider() {
        super( DISPLAYTYPE_IMAGE, mime -> mime.startsWith( "image/" ) );
    }

    @Override
    public String getSourceOrContent( String displayType, AttachmentRow attachment ) {
        // The escaped file name is the alt text shown when the image cannot load.
        return "<img class=\"attachmentdisplay-image\" src=\"" + getUrl( attachment ) + "\" alt=\"" + escapeHtml( attachment.getFileName() ) + "\">";
    }
}
