package com.inet.helpdesk.plugins.attachments.shared.model;

import java.util.Objects;

import com.inet.helpdesk.plugins.attachments.shared.AttachmentOwnerType;

/**
 * Names one attachment: its owner type, owner, step and file name. The file name is unique within
 * the step.
 */
public class AttachmentKey {

    private final AttachmentOwnerType type;

    private final int                 ownerId;

    private final int                 stepId;

    private final String              fileName;

    /**
     * Creates the key.
     * @param type what the attachment belongs to
     * @param ownerId the owner, for example the ticket
     * @param stepId the step, -1 for owners without steps
     * @param fileName the file name
     */
    public AttachmentKey( AttachmentOwnerType type, int ownerId, int stepId, String fileName ) {
        this.type = Objects.requireNonNull( type );
        this.ownerId = ownerId;
        this.stepId = stepId;
        this.fileName = Objects.requireNonNull( fileName );
    }

    /**
     * @return what the attachment belongs to
     */
    public AttachmentOwnerType getType() {
        return type;
    }

    /**
     * @return the owner, for example the ticket
     */
    public int getOwnerId() {
        return ownerId;
    }

    /**
     * @return the step, -1 for owners without steps
     */
    public int getStepId() {
        return stepId;
    }

    /**
     * @return the file name
     */
    public String getFileName() {
        return fileName;
    }

    @Override
    public int hashCode() {
        return Objects.hash( type, Integer.valueOf( ownerId ), Integer.valueOf( stepId ), fileName );
    }

    @Override
    public boolean equals( Object obj ) {
        if( !( obj instanceof AttachmentKey ) ) {
            return false;
        }
        AttachmentKey other = (AttachmentKey)obj;
        return type == other.type && ownerId == other.ownerId && stepId == other.stepId && fileName.equals( other.fileName );
    }

    @Override
    public String toString() {
        return type + "/" + ownerId + "/" + stepId + "/" + fileName;
    }
}
