package com.inet.helpdesk.plugins.attachments.server.model;

/**
 * A stored file: a row of tblAttachmentFiles. Attachments with the same content share one file,
 * found by checksum and length.
 */
public class AttachmentFileRow {

    private final String checksum;

    private final long   fileLength;

    private final String filePath;

    /**
     * Creates the row.
     * @param checksum the SHA-256 checksum of the content, hex
     * @param fileLength the length of the content in bytes
     * @param filePath the path of the file below the attachment directory
     */
    public AttachmentFileRow( String checksum, long fileLength, String filePath ) {
        this.checksum = checksum;
        this.fileLength = fileLength;
        this.filePath = filePath;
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
     * @return the path of the file below the attachment directory, see
     *         {@link com.inet.helpdesk.config.AppDataLocation#getAttachmentFile(String)}
     */
    public String getFilePath() {
        return filePath;
    }
}
