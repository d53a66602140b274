package com.inet.helpdesk.plugins.ticketlist.api.data;

import com.inet.annotations.JsonData;

/**
 * A stored attachment as the client shows it: its owner, step and type, the file and whether it is an embedded
 * image.
 */
@JsonData
public class SavedAttachmentData
{
    private int     ownerId;

    private int     stepId;

    private int     additionalId;

    private int     typeId;

    private String  fileName;

    private String  mimeType;

    private long    fileLength;

    private long    lastModified;

    private boolean embedded;

    private boolean readOnly;

    /**
     * @param ownerId the owner, for example the ticket or the auto text
     * @param stepId the step, -1 for owners without steps
     * @param additionalId an additional id of the attachment, -1 for none
     * @param typeId the id of the owner type ({@link com.inet.helpdesk.plugins.attachments.shared.AttachmentOwnerType#getId()})
     * @param fileName the file name
     * @param mimeType the MIME type, may be null
     * @param fileLength the size in bytes
     * @param lastModified the time of the last change in milliseconds
     * @param embedded whether it is an image embedded in the text
     * @param readOnly whether the user may not remove it
     */
    public SavedAttachmentData( int ownerId, int stepId, int additionalId, int typeId, String fileName, String mimeType, long fileLength,
                                long lastModified, boolean embedded, boolean readOnly )
    {
        this.ownerId = ownerId;
        this.stepId = stepId;
        this.additionalId = additionalId;
        this.typeId = typeId;
        this.fileName = fileName;
        this.mimeType = mimeType;
        this.fileLength = fileLength;
        this.lastModified = lastModified;
        this.embedded = embedded;
        this.readOnly = readOnly;
    }

    /**
     * @return the owner
     */
    public int getOwnerId()
    {
        return ownerId;
    }

    /**
     * @return the step, -1 for owners without steps
     */
    public int getStepId()
    {
        return stepId;
    }

    /**
     * @return the id of the owner type
     */
    public int getTypeId()
    {
        return typeId;
    }

    /**
     * @return the file name
     */
    public String getFileName()
    {
        return fileName;
    }

    /**
     * @return the time of the last change in milliseconds
     */
    public long getLastModified()
    {
        return lastModified;
    }
}
