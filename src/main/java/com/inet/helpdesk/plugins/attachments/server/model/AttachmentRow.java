package com.inet.helpdesk.plugins.attachments.server.model;

import com.inet.helpdesk.plugins.attachments.shared.AttachmentOwnerType;
import com.inet.helpdesk.plugins.attachments.shared.model.AttachmentKey;

/**
 * A stored attachment: a row of tblAttachments. Its content is the stored file with the same
 * checksum and length ({@link AttachmentFileRow}). Two rows are equal when they have the same key.
 */
public class AttachmentRow {

    private final AttachmentKey key;

    private final int           additionalId;

    private final String        checksum;

    private final long          fileLength;

    private final long          lastModified;

    private final boolean       embedded;

    /**
     * Creates the row.
     * @param key names the attachment
     * @param additionalId a further id of the owner, -1 if none
     * @param checksum the SHA-256 checksum of the content, hex
     * @param fileLength the length of the content in bytes
     * @param lastModified the time of the last change in milliseconds
     * @param embedded whether the attachment is an image shown inside the owner's HTML text
     */
    public AttachmentRow( AttachmentKey key, int additionalId, String checksum, long fileLength, long lastModified, boolean embedded ) {
        this.key = key;
        this.additionalId = additionalId;
        this.checksum = checksum;
        this.fileLength = fileLength;
        this.lastModified = lastModified;
        this.embedded = embedded;
    }

    /**
     * @return the key of the attachment
     */
    public AttachmentKey getAttachmentKey() {
        return key;
    }

    /**
     * @return what the attachment belongs to
     */
    public AttachmentOwnerType getType() {
        return key.getType();
    }

    /**
     * @return the owner, for example the ticket
     */
    public int getOwnerId() {
        return key.getOwnerId();
    }

    /**
     * @return the step, -1 for owners without steps
     */
    public int getStepId() {
        return key.getStepId();
    }

    /**
     * @return the file name
     */
    public String getFileName() {
        return key.getFileName();
    }

    /**
     * @return a further id of the owner, -1 if none
     */
    public int getAdditionalId() {
        return additionalId;
    }

    /**
     * @return the SHA-256 checksum of the content, hex
     */
    public String getChecksum() {
        return checksum;
    }

    /**
     * @return the length of the content in bytes
     */
    public long getFileLength() {
        return fileLength;
    }

    /**
     * @return the time of the last change in milliseconds
     */
    public long getLastModified() {
        return lastModified;
    }

    /**
     * @return whether the attachment is an image shown inside the owner's HTML text
     */
    public boolean isEmbedded() {
        return embedded;
    }

    @Override
    public int hashCode() {
        return key.hashCode();
    }

    @Override
    public boolean equals( Object obj ) {
        return obj instanceof AttachmentRow && key.equals( ( (AttachmentRow)obj ).key );
    }
}
