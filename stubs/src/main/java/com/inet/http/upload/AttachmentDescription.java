/*
 * Stand-in for the host framework's upload AttachmentDescription: the description of an uploaded
 * file that a client sends beside the file's data (read from JSON).
 */
package com.inet.http.upload;

import com.inet.shared.http.upload.AttachmentType;

/**
 * The description of an uploaded file.
 */
public class AttachmentDescription {

    private String         name;

    private long           lastModified;

    private AttachmentType attachmentType;

    /**
     * @return the file name
     */
    public String getName() {
        return name;
    }

    /**
     * @return the time of the last change in milliseconds
     */
    public long getLastModified() {
        return lastModified;
    }

    /**
     * @return how the file is used, {@link AttachmentType#Attachment} if the client named none
     */
    public AttachmentType getAttachmentType() {
        return attachmentType == null ? AttachmentType.Attachment : attachmentType;
    }
}
