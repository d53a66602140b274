/*
 * Shows the comment stored on the location of a ticket's owner as a read-only owner field. The
 * value is found by going from the owner ID to the user account, then to the location ID, then to
 * the location record, and it is null when any step is missing. The same lookup also drives
 * sorting.
 */
package com.inet.helpdesk.core.ticketmanager.fielddefinitions;

import com.inet.helpdesk.core.ticketmanager.fields.location.LocationManager;
import com.inet.helpdesk.core.ticketmanager.fields.location.LocationVO;
import com.inet.helpdesk.core.ticketmanager.model.TicketVO;
import com.inet.helpdesk.core.ticketmanager.ui.model.TicketFieldDefinition;
import com.inet.helpdesk.usersandgroups.HDFieldDisplayNameProvider;
import com.inet.helpdesk.usersandgroups.HDUsersAndGroups;
import com.inet.id.GUID;
import com.inet.usersandgroups.UsersAndGroups;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserManager;

import java.util.Comparator;

/**
 * Showing the additional information (comment) of the location of the ticket owner.
 */
public class TicketFieldDefinitionTicketOwnerLocationInfo extends TicketFieldDefinition {

    /**
     * @param prio used only for field order. May have duplicates
     */
    public TicketFieldDefinitionTicketOwnerLocationInfo(int prio) {
        // The key is the owner location key with an ".info" suffix.
        super(FIELD_GROUPING.TICKET_OWNER, "ticketowner." + HDUsersAndGroups.FIELD_LOCATION_ID + ".info", true, false, prio);
    }

    @Override
    public String getDisplayValue(TicketVO ticket) {
        GUID ownerID = ticket.getOwnerID();
        if (ownerID == null) {
            // no owner
            return null;
        }
        UserAccount user = UserManager.getInstance().getUserAccount(ownerID);
        if (user != null) {
            Integer locationID = user.getValue(HDUsersAndGroups.FIELD_LOCATION_ID);
            if(locationID != null) {
                LocationVO location = LocationManager.getInstance().get(locationID);
                if(location != null) {
                    return location.getComment();
                }
            }
        }
        return null;
    }

    @Override
    public String getDisplayName() {
        // The heading joins the owner info prefix and the location field's name with a hyphen.
        return HDFieldDisplayNameProvider.getStaticTicketFieldDisplayName("ticketowner.customer.infoprefix") + "-" + HDFieldDisplayNameProvider.getStaticDisplayNameForUserField(HDUsersAndGroups.FIELD_LOCATION_ID.getKey());
    }

    @Override
    public Comparator<TicketVO> getComparator() {
        // Comments are compared ignoring case, and null values sort first; these come from tickets
        // lacking an owner, account, location or comment. Each comparison resolves both tickets'
        // owners and locations again.
        Comparator<String> nullsFirst = Comparator.nullsFirst(String.CASE_INSENSITIVE_ORDER);
        return (t1, t2) -> nullsFirst.compare(getDisplayValue(t1), getDisplayValue(t2));
    }

    @Override
    public boolean isAvailable() {
        // The field is offered only while the location user field is available, and null is passed
        // to that check.
        return UsersAndGroups.getUserFieldDefinitionByKey(HDUsersAndGroups.FIELD_LOCATION_ID.getKey()).isAvailable(null);
    }

}
