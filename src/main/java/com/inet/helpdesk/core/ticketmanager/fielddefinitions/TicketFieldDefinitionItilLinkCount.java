/*
 * Defines a read-only ticket column that shows how many ITIL entries are linked to a ticket, taken
 * from a ticket attribute. Its display name embeds the database-translated name of the ITIL field,
 * and sorting compares the counts as numbers.
 */
package com.inet.helpdesk.core.ticketmanager.fielddefinitions;

import com.inet.helpdesk.core.ticketmanager.model.TicketVO;
import com.inet.helpdesk.core.ticketmanager.model.Tickets;
import com.inet.helpdesk.core.ticketmanager.ui.model.TicketFieldDefinition;
import com.inet.helpdesk.usersandgroups.HDFieldDisplayNameProvider;
import com.inet.http.servlet.ClientLocale;

import java.util.Comparator;

/**
 * Ticket field definition for the count of linked itils
 */
public class TicketFieldDefinitionItilLinkCount extends TicketFieldDefinition {

    public TicketFieldDefinitionItilLinkCount(int prio) {
        super(FIELD_GROUPING.TICKET, "itillinkcount", true, false, prio);
    }
    
    @Override
    public String getDisplayName() {
        String displayName = HDFieldDisplayNameProvider.getDisplayNameForFieldTranslatedInDatabase(Tickets.FIELD_ITIL_ID);
        // the translation text contains the display name of the ITIL field
        String translationKey = "field." + getKey();
        // Looks up "field.itillinkcount" in the thread's client locale and passes the ITIL field
        // name as the message parameter.
        return Tickets.MSG.getMsg(ClientLocale.getThreadLocale(), translationKey, displayName);
    }

    @Override
    public String getDisplayValue(TicketVO ticket) {
        // String.valueOf renders a missing attribute as the text "null".
        return String.valueOf(ticket.getAttribute(Tickets.ATTRIBUTE_ITIL_COUNT));
    }

    @Override
    public Comparator<TicketVO> getComparator() {
        return (t1, t2) -> {
            // Compares the counts as numbers in ascending order, so 2 sorts before 10, unlike a
            // text comparison.
            return Integer.compare(t1.getAttribute(Tickets.ATTRIBUTE_ITIL_COUNT),
                    t2.getAttribute(Tickets.ATTRIBUTE_ITIL_COUNT));
        };
    }

}
