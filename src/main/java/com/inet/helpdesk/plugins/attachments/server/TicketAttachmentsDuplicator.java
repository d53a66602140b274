/*
 * Copies the attachments of one ticket step to another ticket step on the connection the caller
 * passes in: it reads the keys stored for the original step and hands them to the attachment
 * service to duplicate. It reports whether anything was copied and whether any copy is a regular
 * file rather than an embedded image, and turns a database failure into an unchecked exception
 * carrying the attachment file error code.
 */
package com.inet.helpdesk.plugins.attachments.server;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

import com.inet.helpdesk.core.data.TicketAttachmentsDuplicatorExtension;
import com.inet.helpdesk.core.error.HelpDeskErrorCodes;
import com.inet.helpdesk.core.error.IllegalStateExceptionWithErrorCode;
import com.inet.helpdesk.plugins.attachments.server.model.AttachmentRow;
import com.inet.helpdesk.plugins.attachments.shared.AttachmentOwnerType;

/**
 * Copies the stored attachments of a ticket step to another ticket step, on the connection of the
 * running change.
 */
public class TicketAttachmentsDuplicator implements TicketAttachmentsDuplicatorExtension {

    private final AttachmentService service;

    /**
     * Creates the duplicator.
     * @param service stores the attachments
     */
    public TicketAttachmentsDuplicator( AttachmentService service ) {
        this.service = service;
    }

    /**
     * {@inheritDoc}
     * @throws IllegalStateExceptionWithErrorCode if the database can not be changed
     */
    @Override
    public AttachmentDuplicationResult duplicateAttachments( Connection connection, int originalTicketId, int originalStepId, int duplicateTicketId,
                                                             int duplicateTicketStepId ) {
        try {
            AttachmentOwnerType type = AttachmentOwnerType.TicketAttachment;
            List<AttachmentRow> copies = service.duplicate( connection, service.getKeys( connection, type, originalTicketId, originalStepId ), type,
                                                            duplicateTicketId, duplicateTicketStepId, null );
            // The first flag is true once any row was copied; the second only if a copy is not
            // embedded, so a single copied inline image gives (true, false).
            return new AttachmentDuplicationResult( !copies.isEmpty(), copies.stream().anyMatch( row -> !row.isEmbedded() ) );
        } catch( SQLException e ) {
            IllegalStateExceptionWithErrorCode ex = new IllegalStateExceptionWithErrorCode( e.getMessage(), HelpDeskErrorCodes.ATTACHMENT_FILE_ERROR );
            // Keeps the SQLException as the cause, so the database error stays visible.
            ex.initCause( e );
            throw ex;
        }
    }
}
