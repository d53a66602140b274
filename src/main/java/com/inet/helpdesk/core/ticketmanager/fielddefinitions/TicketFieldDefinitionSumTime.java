package com.inet.helpdesk.core.ticketmanager.fielddefinitions;

import com.inet.helpdesk.core.ticketmanager.model.TicketVO;
import com.inet.helpdesk.core.ticketmanager.model.Tickets;
import com.inet.helpdesk.core.ticketmanager.ui.model.TicketFieldDefinition;

/**
 * Field to show ticket sum time. No field in {@link TicketVO} is used.
 */
public class TicketFieldDefinitionSumTime extends TicketFieldDefinition {

    /**
     * @param prio used only for field order. May have duplicates
     */
    public TicketFieldDefinitionSumTime(int prio) {
        super(Tickets.ATTRIBUTE_SUM_TIME, true, false, prio);
    }

    @Override
    public String getDisplayValue(TicketVO ticket) {
        // A sum time of zero or below shows as an empty cell, not as "0:00".
        if(ticket.getSumTime() <= 0) {
            return "";
        }
        // The value is taken as minutes and shown as hours:minutes with two-digit minutes, e.g.
        // 125 gives "2:05" and 600 gives "10:00".
        return String.format("%d:%02d", (ticket.getSumTime() / 60) , (ticket.getSumTime() % 60));
    }

}
