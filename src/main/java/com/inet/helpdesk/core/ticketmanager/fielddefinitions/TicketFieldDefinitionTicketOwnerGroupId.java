/*
 * Shows the customer group of a ticket's owner and lets tickets be sorted and grouped by it. The
 * display value and the sort key follow the same chain: owner ID, then user account, then the
 * group ID stored on that account. The display value also resolves that ID to a group record for
 * its name. A missing link at any step yields null rather than an error, so ownerless tickets and
 * owners without a group show nothing.
 */
package com.inet.helpdesk.core.ticketmanager.fielddefinitions;

import com.inet.helpdesk.core.ticketmanager.fields.usergroup.UserGroupVO;
import com.inet.helpdesk.core.ticketmanager.fields.usergroup.UserGroupVOManager;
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
 * Show the customer group of the ticket owner in a ticket field.
 */
public class TicketFieldDefinitionTicketOwnerGroupId extends AbstractTicketFieldDefinitionForTicketOwner {

    /**
     * @param fieldDef                         The field definition of the user field that should be displayed.
     * @param prio                             used only for field order. May have duplicates
     */
    public TicketFieldDefinitionTicketOwnerGroupId(UserFieldDefinition<?> fieldDef, int prio) {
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
            // The account holds only the group ID, which must be resolved through the group
            // manager to get a readable name.
            Integer groupID = user.getValue(HDUsersAndGroups.FIELD_GROUP_ID);
            if(groupID != null) {
                UserGroupVO group = UserGroupVOManager.getInstance().get(groupID);
                if(group != null) {
                    return group.getDisplayValue();
                }
            }
        }
        return null;
    }

    @Override
    public SortGroupInformation getSortGroupInformation() {
        // Tickets are grouped by the group ID string from getSortGroupKey, and the lambda turns
        // such a key back into a heading.
        return new ByIDSortGroupInformation("ticketowner." + HDUsersAndGroups.FIELD_GROUP_ID, sortGroupKey -> {
            // A null or empty key comes from a ticket with no owner, account or group ID, and is
            // headed as unset.
            if (StringFunctions.isEmpty(sortGroupKey)) {
                return new SortGroup(Tickets.MSG.getMsg("value.unset"), false, null);
            }
            // Keys are made by Integer.toString in getSortGroupKey, so parsing them back succeeds
            // for those keys.
            UserGroupVO group = UserGroupVOManager.getInstance().get(Integer.parseInt(sortGroupKey));
            String displayName;
            // An ID that no longer resolves to a group is also labelled unset, though its key
            // still differs from the empty one.
            if (group == null) {
                displayName = Tickets.MSG.getMsg("value.unset");
            } else {
                displayName = group.getDisplayValue();
            }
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
                    Integer groupID = user.getValue(HDUsersAndGroups.FIELD_GROUP_ID);
                    if(groupID != null) {
                        // The ID rather than the name is the key, so groups that share a display
                        // name still get distinct keys.
                        return groupID.toString();
                    }
                }
                return null;
            }
        };
    }

}
