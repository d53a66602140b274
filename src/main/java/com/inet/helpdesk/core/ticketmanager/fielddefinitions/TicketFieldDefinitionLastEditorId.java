/*
 * Defines the user field for the last editor of a ticket. Display comes from the user-based parent
 * class, and sorting joins the stored GUID to the user search engine by display name.
 */
package com.inet.helpdesk.core.ticketmanager.fielddefinitions;

import com.inet.helpdesk.core.ticketmanager.model.Tickets;
import com.inet.helpdesk.core.ticketmanager.ui.model.FieldSortedIteratorDefinition;
import com.inet.helpdesk.core.ticketmanager.ui.model.JoinFieldSortedIteratorDefinition;
import com.inet.usersandgroups.api.user.UserManager;

/**
 * Ticket field definition for the last editor of a ticket
 */
public class TicketFieldDefinitionLastEditorId extends AbstractTicketFieldDefinitionWithUser {

    /**
     * @param prio the priority of this field definition
     */
    public TicketFieldDefinitionLastEditorId(int prio) {
        super(Tickets.ATTRIBUTE_LAST_EDITOR_GUID, prio);
    }

    @Override
    public FieldSortedIteratorDefinition getSortedDefinition() {
        // Joins the "lasteditorid" key to "useraccountdisplayname" in the user search engine, so
        // the column sorts by the editor's name.
        return new JoinFieldSortedIteratorDefinition("lasteditorid",
                                                     UserManager.getInstance().getSearchEngine(),
                                                     "useraccountdisplayname");
    }
}
