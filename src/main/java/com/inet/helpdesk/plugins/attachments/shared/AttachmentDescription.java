package com.inet.helpdesk.plugins.attachments.shared;

import com.inet.helpdesk.plugins.attachments.shared.model.AttachmentKey;

/**
 * Describes a stored attachment to a client.
 */
public class AttachmentDescription {

    private final AttachmentKey key;

    /**
     * Creates the description of a stored attachment.
     * @param key the attachment
     */
    public AttachmentDescription( AttachmentKey key ) {
        this.key = key;
    }

    /**
     * @return the RESTful path under which the attachment is served
     */
    public String getRESTfulFilePath() {
        return AttachmentFilePathBuilder.getRestfulPath( key );
    }
}
