package com.inet.helpdesk.core.ticketmanager.fielddefinitions;

import com.inet.helpdesk.core.ticketmanager.model.TicketVO;
import com.inet.id.GUID;
import com.inet.usersandgroups.api.UserField;
import com.inet.usersandgroups.api.ui.fields.user.UserFieldDefinition;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserManager;

/**
 * Showing a field of the ticket owner. This field is not editable.<br>
 * <br>
 * The field of the user is determined via the first parameter of the {@code TicketFieldDefinitionTicketOwnerEmail(UserFieldDefinition, int)} constructor.
 * Currently, only text fields are supported.<br>
 */
public class TicketFieldDefinitionTicketOwnerEmail extends AbstractTicketFieldDefinitionForTicketOwner {

    /**
     * Kept so the user field can be looked up by its key on each display call.
     */
    private UserFieldDefinition<?> fieldDef;

    /**
     * @param fieldDef                         The field definition of the user field that should be displayed.
     * @param prio                             used only for field order. May have duplicates
     */
    public TicketFieldDefinitionTicketOwnerEmail(UserFieldDefinition<?> fieldDef, int prio) {
        super(fieldDef, prio);
        this.fieldDef = fieldDef;
    }

    @Override
    public String getDisplayValue(TicketVO ticket) {
        GUID ownerID = ticket.getOwnerID();
        // Null is returned when there is no owner, the account is not found or the user field is
        // not known.
        if (ownerID == null) {
            // no owner
            return null;
        }
        UserAccount user = UserManager.getInstance().getUserAccount(ownerID);
        if (user != null) {
            // The field is resolved by key on every call, not once in the constructor.
            UserField<Object> field = UserManager.getInstance().getField(fieldDef.getFieldKey());
            if (field != null) {
                // The cast requires a text field. A user field holding a non-String value throws
                // ClassCastException here.
                return (String)user.getValue(field);
            }
        }
        return null;
    }

}
