/*
 * Makes the ticket's target time editable by supporters and stores it as a whole number of
 * minutes. The edit definition checks availability for the user and for each selected ticket. It
 * prefills the input from the column text and parses the submitted text back into minutes. Input
 * may be hours:minutes or a plain minute count; anything else ends in a client-visible error.
 */
package com.inet.helpdesk.core.ticketmanager.fielddefinitions;

import com.inet.helpdesk.core.HDLogger;
import com.inet.helpdesk.core.ticketmanager.TicketManager;
import com.inet.helpdesk.core.ticketmanager.fields.action.ActionManager;
import com.inet.helpdesk.core.ticketmanager.fields.action.ActionVO;
import com.inet.helpdesk.core.ticketmanager.model.MutableTicketData;
import com.inet.helpdesk.core.ticketmanager.model.TicketVO;
import com.inet.helpdesk.core.ticketmanager.model.Tickets;
import com.inet.helpdesk.core.ticketmanager.ui.model.FieldEditDefinition;
import com.inet.helpdesk.usersandgroups.HDUsersAndGroups;
import com.inet.http.ClientMessageException;
import com.inet.id.GUID;
import com.inet.lib.util.StringFunctions;
import com.inet.usersandgroups.api.FieldValidationException;
import com.inet.usersandgroups.api.user.UserManager;

import java.util.List;
import java.util.Map;

/**
 * Field for target/restore time. Field is used in {@link TicketVO}.
 */
public class TicketFieldDefinitionTargetTime extends AbstractTicketFieldDefinitionWithField<Integer> {

    /**
     * @param prio used only for field order. May have duplicates
     */
    public TicketFieldDefinitionTargetTime(int prio) {
        super(Tickets.FIELD_TARGET_TIME, true, false, prio);
    }

    @Override
    public FieldEditDefinition getEditDefinition() {
        return new FieldEditDefinition() {
            @Override
            public boolean isAvailable(List<TicketVO> tickets) {
                // Only supporters may edit, so for anyone else the field is hidden whatever
                // tickets are selected.
                if(!HDUsersAndGroups.isSupporter(UserManager.getInstance().getCurrentUserAccount())) {
                    return false;
                }
                // A null list skips the per-ticket checks and an empty list passes them, so both
                // leave the field available.
                if(tickets != null) {
                    // action for setting the target time
                    ActionVO action = ActionManager.getInstance().get(-30);

                    for (TicketVO ticket : tickets) {
                        // A non-null result from the action checker counts as a refusal, and one
                        // refused ticket hides the field for the whole selection.
                        if(TicketManager.getTicketActionChecker().checkAction(action, ticket, TicketManager.getTicketPermissionChecker().getTicketPermissionInfo(ticket)) != null) {
                            return false;
                        }
                    }
                }
                return true;
            }

            @Override
            public void updateTicketData(MutableTicketData ticketData, Map<String, String> values) {
                String targetTimeStr = values.get(getFieldKey());
                // An empty submission clears the target time instead of failing.
                if(StringFunctions.isEmpty(targetTimeStr)) {
                    ticketData.put(Tickets.FIELD_TARGET_TIME, null);
                    return;
                }

                try {
                    // Example: "2:30" splits into two parts and gives 2 * 60 + 30 = 150 minutes,
                    // while "45" stays one part and is stored as 45. String.split drops trailing
                    // empty parts, so "3:" is read as 3 minutes. "1:2:3" has three parts and falls
                    // through to the format error.
                    String[] split = targetTimeStr.split(":");
                    if (split.length == 2) {
                        int targetTime = Integer.parseInt(split[0]) * 60 + Integer.parseInt(split[1]);
                        ticketData.put(Tickets.FIELD_TARGET_TIME, targetTime);
                        return;
                    } else if (split.length == 1) {
                        int targetTime = Integer.parseInt(split[0]);
                        ticketData.put(Tickets.FIELD_TARGET_TIME, targetTime);
                        return;
                    }
                } catch (Throwable t) {
                    // this happens if the target time input from the client is invalid
                    if(t instanceof FieldValidationException) {
                        // A validation failure raised inside the try passes its own message on to
                        // the client.
                        throw new ClientMessageException(t.getMessage());
                    } else {
                        // Other failures, such as a NumberFormatException from ":30" or "abc", are
                        // only logged and then reach the generic error below.
                        HDLogger.debug(t);
                    }
                }
                // Reached for any input that was not stored, so the method either stores a value
                // or throws.
                throw new ClientMessageException(getDisplayName() + ": " + Tickets.MSG.getMsg("error.targettime.invalidformat"));
            }

            @Override
            public void updateCurrentValue(TicketVO ticket, GUID agentID, Map<String, String> fieldValues) {
                if(ticket != null) {
                    // Prefills the input with the text the column shows for this ticket.
                    String displayValue = TicketFieldDefinitionTargetTime.this.getDisplayValue(ticket); // for time display this is the same
                    fieldValues.put(getFieldKey(), displayValue);
                } else {
                    fieldValues.put(getFieldKey(), "");
                }
            }

            @Override
            public String getFieldKey() {
                // The key ties this input to the submitted map that updateTicketData reads.
                return TicketFieldDefinitionTargetTime.this.getKey();
            }

            @Override
            public String getDisplayType() {
                // value may be entered as hours:minutes
                return "textinput";
            }

            @Override
            public String getDisplayName() {
                return TicketFieldDefinitionTargetTime.this.getDisplayName();
            }
        };
    }

}
