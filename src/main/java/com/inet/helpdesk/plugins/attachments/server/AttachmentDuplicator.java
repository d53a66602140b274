package com.inet.helpdesk.plugins.attachments.server;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.stream.Collectors;

import com.inet.helpdesk.plugins.attachments.server.model.AttachmentRow;
import com.inet.helpdesk.plugins.attachments.shared.AttachmentOwnerType;
import com.inet.helpdesk.plugins.attachments.shared.model.AttachmentKey;

/**
 * Copies attachments to another owner. The copies share the stored files of the sources.
 */
public class AttachmentDuplicator {

    private final AttachmentService service;

    /**
     * Creates the duplicator.
     * @param service stores the attachments
     */
    public AttachmentDuplicator( AttachmentService service ) {
        this.service = service;
    }

    /**
     * Copies attachments to another owner under their file names. A copy replaces an attachment of
     * the target step with the same name; a key without attachment is skipped.
     * @param keys the attachments to copy
     * @param type what the target owner is
     * @param ownerId the target owner
     * @param stepId the target step, -1 for owners without steps
     * @param additionalId a further id of the target owner, -1 if none
     * @return the keys of the copies, in the order of the given keys
     * @throws SQLException if the database can not be changed
     */
    public List<AttachmentKey> duplicateAttachments( List<AttachmentKey> keys, AttachmentOwnerType type, int ownerId, int stepId, int additionalId )
                    throws SQLException {
        try( Connection con = service.getConnection() ) {
            return service.duplicate( con, keys, type, ownerId, stepId, Integer.valueOf( additionalId ) ).stream()
                          .map( AttachmentRow::getAttachmentKey ).collect( Collectors.toList() );
        }
    }
}
