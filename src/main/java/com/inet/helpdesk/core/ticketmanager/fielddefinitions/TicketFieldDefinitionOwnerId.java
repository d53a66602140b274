/*
 * Defines the ticket owner field. Its edit definition reads the current owner into a JSON select
 * option and limits editing to supporters working on a non-empty set of tickets that pass an
 * action check. It writes the chosen owner GUID back into the ticket data, or clears it when the
 * option's value is empty. Raw string values can be converted into the same JSON option form, and
 * sorting joins the owner GUID to user display names.
 */
package com.inet.helpdesk.core.ticketmanager.fielddefinitions;

import com.inet.field.SelectOption;
import com.inet.helpdesk.core.ticketmanager.TicketManager;
import com.inet.helpdesk.core.ticketmanager.fields.action.ActionManager;
import com.inet.helpdesk.core.ticketmanager.fields.action.ActionVO;
import com.inet.helpdesk.core.ticketmanager.model.MutableTicketData;
import com.inet.helpdesk.core.ticketmanager.model.TicketVO;
import com.inet.helpdesk.core.ticketmanager.model.Tickets;
import com.inet.helpdesk.core.ticketmanager.ui.model.FieldEditDefinition;
import com.inet.helpdesk.core.ticketmanager.ui.model.FieldSortedIteratorDefinition;
import com.inet.helpdesk.core.ticketmanager.ui.model.JoinFieldSortedIteratorDefinition;
import com.inet.helpdesk.usersandgroups.HDUsersAndGroups;
import com.inet.id.GUID;
import com.inet.lib.json.Json;
import com.inet.lib.util.StringFunctions;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserManager;

import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Ticket field definition for the ticket owner
 */
public class TicketFieldDefinitionOwnerId extends AbstractTicketFieldDefinitionWithUser {

    /**
     * @param prio the priority of this field definition
     */
    public TicketFieldDefinitionOwnerId(int prio) {
        super(Tickets.FIELD_OWNER_GUID, prio);
    }

    @Override
    public FieldEditDefinition getEditDefinition() {

        return new FieldEditDefinition() {

            @Override
            public String getFieldKey() {
                return TicketFieldDefinitionOwnerId.this.getKey();
            }

            @Override
            public String getDisplayName() {
                return TicketFieldDefinitionOwnerId.this.getDisplayName();
            }

            @Override
            public String getDisplayType() {
                return "ticketowner";
            }

            @Override
            public void updateCurrentValue(@Nullable TicketVO ticket,
                                           @Nullable GUID owner,
                                           @Nonnull Map<String, String> currentValues) {
                // Unlike the ITIL and priority fields, there is no default here, so a null ticket
                // always yields the empty option.
                GUID ticketOwnerID = null;
                if (ticket != null) {
                    ticketOwnerID = ticket.getOwnerID();
                }
                SelectOption option = new SelectOption(null, "");
                if (ticketOwnerID != null) {
                    UserAccount userAccount = UserManager.getInstance().getUserAccount(ticketOwnerID);
                    if (userAccount != null) {
                        // Both the value and the id are the owner GUID as a string, and the label
                        // is the account's display name. An owner GUID that resolves to no account
                        // leaves the empty option in place.
                        option = new SelectOption(ticketOwnerID.toString(), userAccount.getDisplayName(), ticketOwnerID.toString());
                    }
                }
                currentValues.put(getFieldKey(), new Json().toJson(option));
            }

            @Override
            public String convertStringValueToRequiredValueFormat(String value) {
                // Wraps a raw string as a JSON select option, passing the same string as both
                // constructor arguments, so that updateTicketData can parse it. For example, "abc"
                // becomes an option built from "abc" and "abc".
                return new Json().toJson(new SelectOption(value, value));
            }

            @Override
            public boolean isAvailable(List<TicketVO> selectedTickets) {
                final UserAccount currentUserAccount = UserManager.getInstance().getCurrentUserAccount();
                // A missing current account and a non-supporter account are both rejected before
                // any ticket is looked at.
                if (currentUserAccount == null || !HDUsersAndGroups.isSupporter(currentUserAccount)) {
                    return false;
                }

                if (selectedTickets != null) {
                    // A non-null result from the action checker for the action with id -10 on any
                    // selected ticket makes the field unavailable.
                    ActionVO action = ActionManager.getInstance().get(-10);
                    for (TicketVO ticket : selectedTickets) {
                        if (TicketManager.getTicketActionChecker().checkAction(action, ticket,
                                                                               TicketManager.getTicketPermissionChecker()
                                                                                            .getTicketPermissionInfo(
                                                                                                    ticket)) != null) {
                            return false;
                        }
                    }
                }
                // Unlike the ITIL field, a null or empty selection makes the field unavailable, so
                // it can only be edited on existing tickets.
                return selectedTickets != null && !selectedTickets.isEmpty();
            }

            @Override
            public void updateTicketData(MutableTicketData ticketData, @Nonnull Map<String, String> fieldValues) {
                String value = fieldValues.get(getFieldKey());
                // There are three cases: an absent or empty field value leaves the owner
                // untouched, an option with an empty value clears the owner to null, and any other
                // value is parsed as a GUID and stored.
                if (!StringFunctions.isEmpty(value)) {
                    SelectOption selectOption = new Json().fromJson(value, SelectOption.class);
                    String valueString = selectOption.getValue();
                    if (!StringFunctions.isEmpty(valueString)) {
                        GUID ticketOwnerID = GUID.valueOf(valueString);
                        if (ticketOwnerID != null) {
                            ticketData.put(Tickets.FIELD_OWNER_GUID, ticketOwnerID);
                        }
                    } else {
                        ticketData.put(Tickets.FIELD_OWNER_GUID, null);
                    }
                }
            }

        };
    }

    @Override
    public FieldSortedIteratorDefinition getSortedDefinition() {
        // Joins the "ownerid" key to the user search engine's "useraccountdisplayname", so owners
        // sort by name instead of by GUID.
        return new JoinFieldSortedIteratorDefinition("ownerid",
                                                     UserManager.getInstance().getSearchEngine(),
                                                     "useraccountdisplayname");
    }

}
