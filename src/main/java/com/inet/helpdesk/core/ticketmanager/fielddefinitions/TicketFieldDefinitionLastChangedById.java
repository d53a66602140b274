/*
 * Defines the user field for the account that last changed a ticket. A ticket with no recorded
 * user GUID shows a localized "automatically" text, and any other ticket uses the user-based
 * rendering of the parent class. Sorting joins to the user search engine so that the column orders
 * by user display name.
 */
package com.inet.helpdesk.core.ticketmanager.fielddefinitions;

import com.inet.helpdesk.core.ticketmanager.model.TicketVO;
import com.inet.helpdesk.core.ticketmanager.model.Tickets;
import com.inet.helpdesk.core.ticketmanager.ui.model.FieldSortedIteratorDefinition;
import com.inet.helpdesk.core.ticketmanager.ui.model.JoinFieldSortedIteratorDefinition;
import com.inet.usersandgroups.api.user.UserManager;

/**
 * Ticket field definition for the last changed user
 */
public class TicketFieldDefinitionLastChangedById extends AbstractTicketFieldDefinitionWithUser {

    /**
     * @param prio the priority of this field definition
     */
    public TicketFieldDefinitionLastChangedById(int prio) {
        super(Tickets.ATTRIBUTE_LAST_CHANGED_BY_GUID, prio);
    }

    @Override
    public String getDisplayValue(TicketVO ticket) {
        Object value = ticket.getFieldOrAttributeValue(Tickets.ATTRIBUTE_LAST_CHANGED_BY_GUID);
        // The value is looked up as a field or an attribute, so a GUID stored either way counts as
        // recorded.
        if (value == null) {
            return Tickets.MSG.getMsg("field.lastchangedbyid.automatically");
        }
        return super.getDisplayValue(ticket);
    }

    @Override
    public FieldSortedIteratorDefinition getSortedDefinition() {
        // Joins the "lastchangedbyid" key to the user search engine's "useraccountdisplayname" so
        // the column sorts by readable names rather than by GUIDs.
        return new JoinFieldSortedIteratorDefinition("lastchangedbyid",
                                                     UserManager.getInstance().getSearchEngine(),
                                                     "useraccountdisplayname");
    }
}
