/*
 * Offers video attachments under the video display type, answering a video element with controls
 * that plays the file from its served path.
 */
package com.inet.helpdesk.attachmentdisplay;

import com.inet.helpdesk.plugins.attachments.server.model.AttachmentRow;

/**
 * Shows videos (video/*) as a video element with controls.
 */
public class VideoAttachmentDisplayProvider extends AbstractAttachmentDisplayProvider {

    /**
     * Creates the provider.
     */
    public VideoAttachmentDisplayProvider() {
        // Prefix test, so any subtype matches, for example "video/mp4"; the base class lower-cases
        // the MIME type first.
        super( DISPLAYTYPE_VIDEO, mime -> mime.startsWith( "video/" ) );
    }

    @Override
    public String getSourceOrContent( String displayType, AttachmentRow attachment ) {
        // Only the encoded path is embedded and the content is never read here, so this method
        // throws no UncheckedIOException.
        return "<video class=\"attachmentdisplay-video\" controls src=\"" + getUrl( attachment ) + "\"></video>";
    }
}
