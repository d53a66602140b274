package com.inet.helpdesk.core.ticketmanager.fielddefinitions;

import com.inet.helpdesk.core.ticketmanager.model.TicketVO;
import com.inet.helpdesk.core.ticketmanager.ui.model.TicketFieldDefinition;
import com.inet.http.servlet.ClientLocale;

import java.text.NumberFormat;
import java.util.Comparator;

/**
 * Field to show ticket id. No field in {@link TicketVO} is used.
 */
public class TicketFieldDefinitionTicketId extends TicketFieldDefinition {

    /**
     * @param prio used only for field order. May have duplicates
     */
    public TicketFieldDefinitionTicketId(int prio) {
        super(FIELD_GROUPING.TICKET , "ticketid", true, false, prio);
    }

    @Override
    public String getDisplayValue(TicketVO ticket) {
        // The format follows the client locale, so 12345 shows as "12,345" in an English locale.
        return NumberFormat.getIntegerInstance(ClientLocale.getThreadLocale()).format(ticket.getID());
    }

    @Override
    public Comparator<TicketVO> getComparator() {
        // Sorts on the numeric ID, not on the formatted text. With locale separators, text order
        // would not match number order.
        return (t1, t2) -> Integer.compare(t1.getID(), t2.getID());
    }

}
