package com.inet.helpdesk.core.ticketmanager.fielddefinitions;

import com.inet.helpdesk.core.ticketmanager.model.TicketVO;
import com.inet.helpdesk.core.ticketmanager.model.Tickets;
import com.inet.helpdesk.core.ticketmanager.ui.model.TicketFieldDefinition;

import javax.annotation.Nonnull;

/**
 * A simple calculated field that contains the ticket ID formatted as for an email subject.
 */
public class TicketFieldDefinitionTicketIdReference extends TicketFieldDefinition {

    /**
     * @param prio used only for field order. May have duplicates
     */
    public TicketFieldDefinitionTicketIdReference(int prio) {
        super(FIELD_GROUPING.TICKET, "ticketid-reference", true, false, prio);
    }

    @Override
    public String getDisplayValue(@Nonnull TicketVO ticket) {
        // Uses the same formatting as email subjects, so the value matches the reference in mails
        // about the ticket.
        return Tickets.getTicketIDForEmailSubject(ticket.getID());
    }

    @Override
    public String getDisplayName() {
        // The name comes from a fixed message key rather than from the field key.
        return Tickets.MSG.getMsg("field.ticketid-reference");
    }

}
