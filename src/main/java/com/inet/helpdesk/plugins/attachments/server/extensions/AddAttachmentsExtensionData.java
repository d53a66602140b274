package com.inet.helpdesk.plugins.attachments.server.extensions;

import java.util.List;

import com.inet.helpdesk.shared.rpc.LargeContent;

/**
 * The value of the extension argument that adds files to the ticket step that an action creates.
 */
public class AddAttachmentsExtensionData {

    private final List<LargeContent> attachments;

    /**
     * Creates the value.
     * @param attachments the files to add
     */
    public AddAttachmentsExtensionData( List<LargeContent> attachments ) {
        this.attachments = attachments;
    }

    /**
     * @return the files to add
     */
    public List<LargeContent> getAttachments() {
        return attachments;
    }

    @Override
    public int hashCode() {
        return attachments.hashCode();
    }

    @Override
    public boolean equals( Object obj ) {
        return obj instanceof AddAttachmentsExtensionData && attachments.equals( ( (AddAttachmentsExtensionData)obj ).attachments );
    }
}
