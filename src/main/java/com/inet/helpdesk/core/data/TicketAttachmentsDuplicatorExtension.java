package com.inet.helpdesk.core.data;

import java.sql.Connection;

/**
 * Copies the attachments of a ticket step to a new ticket step, for example when a ticket is created
 * from a step of another one.
 */
public interface TicketAttachmentsDuplicatorExtension {

    /**
     * What a copy did.
     */
    public static class AttachmentDuplicationResult {

        private final boolean atLeastOneAttDuplicated;

        private final boolean nonEmbeddedAttIncluded;

        /**
         * Creates the result.
         * @param atLeastOneAttDuplicated whether any attachment was copied
         * @param nonEmbeddedAttIncluded whether a copied attachment is not an embedded image
         */
        public AttachmentDuplicationResult( boolean atLeastOneAttDuplicated, boolean nonEmbeddedAttIncluded ) {
            this.atLeastOneAttDuplicated = atLeastOneAttDuplicated;
            this.nonEmbeddedAttIncluded = nonEmbeddedAttIncluded;
        }

        /**
         * @return whether any attachment was copied
         */
        public boolean isAtLeastOneAttDuplicated() {
            return atLeastOneAttDuplicated;
        }

        /**
         * @return whether a copied attachment is not an embedded image
         */
        public boolean isNonEmbeddedAttIncluded() {
            return nonEmbeddedAttIncluded;
        }
    }

    /**
     * Copies the attachments of a ticket step to another ticket step.
     * @param connection the connection of the running change
     * @param originalTicketId the ticket of the source step
     * @param originalStepId the source step
     * @param duplicateTicketId the ticket of the target step
     * @param duplicateTicketStepId the target step
     * @return what was copied
     */
    AttachmentDuplicationResult duplicateAttachments( Connection connection, int originalTicketId, int originalStepId, int duplicateTicketId,
                                                      int duplicateTicketStepId );
}
