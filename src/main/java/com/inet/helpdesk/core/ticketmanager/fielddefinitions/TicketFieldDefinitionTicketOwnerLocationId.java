/*
 * Shows the customer location of a ticket's owner and supports sorting and grouping tickets by it.
 * It walks from the owner ID to the user account to the location ID kept on the account. The
 * display value then looks up the location record for its name, while the sort key stops at the
 * ID. Any missing step gives null, so tickets without an owner, account or location show an empty
 * value.
 */
package com.inet.helpdesk.core.ticketmanager.fielddefinitions;

import com.inet.helpdesk.core.ticketmanager.fields.location.LocationManager;
import com.inet.helpdesk.core.ticketmanager.fields.location.LocationVO;
import com.inet.helpdesk.core.ticketmanager.model.TicketVO;
import com.inet.helpdesk.core.ticketmanager.model.Tickets;
import com.inet.helpdesk.core.ticketmanager.ui.model.ByIDSortGroupInformation;
import com.inet.helpdesk.core.ticketmanager.ui.model.SortGroup;
import com.inet.helpdesk.core.ticketmanager.ui.model.SortGroupInformation;
import com.inet.helpdesk.usersandgroups.HDUsersAndGroups;
import com.inet.id.GUID;
import com.inet.lib.util.StringFunctions;
import com.inet.usersandgroups.api.ui.fields.user.UserFieldDefinition;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserManager;

/**
 * Show the customer location of the ticket owner in a ticket field.
 */
public class TicketFieldDefinitionTicketOwnerLocationId extends AbstractTicketFieldDefinitionForTicketOwner {

    /**
     * @param fieldDef                         The field definition of the user field that should be displayed.
     * @param prio                             used only for field order. May have duplicates
     */
    public TicketFieldDefinitionTicketOwnerLocationId(UserFieldDefinition<?> fieldDef, int prio) {
        super(fieldDef, prio);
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
            // The account stores a location ID, so a readable name needs a lookup through the
            // location manager.
            Integer locationID = user.getValue(HDUsersAndGroups.FIELD_LOCATION_ID);
            if(locationID != null) {
                LocationVO location = LocationManager.getInstance().get(locationID);
                if(location != null) {
                    return location.getDisplayValue();
                }
            }
        }
        return null;
    }

    @Override
    public SortGroupInformation getSortGroupInformation() {
        // Grouping uses location ID strings from getSortGroupKey, and the lambda maps each key
        // back to a heading.
        return new ByIDSortGroupInformation("ticketowner." + HDUsersAndGroups.FIELD_LOCATION_ID, sortGroupKey -> {
            // An empty key means the ticket had no owner, account or location ID, and it is shown
            // under the unset label.
            if (StringFunctions.isEmpty(sortGroupKey)) {
                return new SortGroup(Tickets.MSG.getMsg("value.unset"), false, null);
            }
            // Parsing is expected to succeed because each key was produced by Integer.toString
            // below.
            LocationVO location = LocationManager.getInstance().get(Integer.parseInt(sortGroupKey));
            // A stale ID whose location is gone gets the unset label but keeps its own key.
            String displayName = location == null ? Tickets.MSG.getMsg("value.unset") : location.getDisplayValue();
            return new SortGroup(displayName, false, null);
        }) {
            @Override
            public String getSortGroupKey(TicketVO ticket) {
                GUID ownerID = ticket.getOwnerID();
                if (ownerID == null) {
                    // no owner
                    return null;
                }
                UserAccount user = UserManager.getInstance().getUserAccount(ownerID);
                if (user != null) {
                    Integer locationID = user.getValue(HDUsersAndGroups.FIELD_LOCATION_ID);
                    if(locationID != null) {
                        // Grouping by ID keeps locations with equal display names under separate
                        // keys.
                        return locationID.toString();
                    }
                }
                return null;
            }
        };
    }

}
