/*
 * Defines the ticket priority field. Its column name comes from the database translation and its
 * column icon is picked by resolution. The edit definition lists priorities as a searchable, paged
 * select list sorted by descending id. It judges availability differently for supporters (a
 * per-ticket action check) and for other users (the mandatory field settings). It writes the
 * chosen priority id back into the ticket data, and fills the current value from the ticket or,
 * for a new ticket, from the default priority for the given owner.
 */
package com.inet.helpdesk.core.ticketmanager.fielddefinitions;

import com.inet.field.SelectOption;
import com.inet.field.SelectOptionResult;
import com.inet.helpdesk.core.ticketmanager.TicketManager;
import com.inet.helpdesk.core.ticketmanager.fields.DefaultValuesManager;
import com.inet.helpdesk.core.ticketmanager.fields.MandatoryFieldVO;
import com.inet.helpdesk.core.ticketmanager.fields.MandatoryFieldsManager;
import com.inet.helpdesk.core.ticketmanager.fields.action.ActionManager;
import com.inet.helpdesk.core.ticketmanager.fields.action.ActionVO;
import com.inet.helpdesk.core.ticketmanager.fields.priority.PriorityManager;
import com.inet.helpdesk.core.ticketmanager.fields.priority.PriorityVO;
import com.inet.helpdesk.core.ticketmanager.model.MutableTicketData;
import com.inet.helpdesk.core.ticketmanager.model.TicketVO;
import com.inet.helpdesk.core.ticketmanager.model.Tickets;
import com.inet.helpdesk.core.ticketmanager.ui.model.FieldEditDefinition;
import com.inet.helpdesk.core.ticketmanager.ui.model.SelectEditDefinition;
import com.inet.helpdesk.usersandgroups.HDFieldDisplayNameProvider;
import com.inet.helpdesk.usersandgroups.HDUsersAndGroups;
import com.inet.id.GUID;
import com.inet.lib.json.Json;
import com.inet.lib.util.StringFunctions;
import com.inet.plugin.ServerPluginManager;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserManager;

import java.net.URL;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

/**
 * Ticket field definition for the ticket priority
 */
public class TicketFieldDefinitionPriorityId extends AbstractTicketFieldDefinitionWithGenericFieldsManager {

    /**
     * @param prio the priority of this field definition
     */
    public TicketFieldDefinitionPriorityId(int prio) {
        super(Tickets.FIELD_PRIORITY_ID, PriorityManager.getInstance(), prio);
    }

    @Override
    public String getDisplayName() {
        // The display name is read from the database translation for the priority field rather
        // than from a message bundle.
        return HDFieldDisplayNameProvider.getDisplayNameForFieldTranslatedInDatabase(Tickets.FIELD_PRIORITY_ID);
    }

    @Override
    public URL getColumnIcon(Integer resolution) {
        // Picks the icon by resolution: up to 16 gives the base image, up to 32 gives @2x, and
        // anything larger gives @3x. For example, 20 selects the @2x image.
        if(resolution <= 16) {
            return getClass().getResource("/com/inet/helpdesk/images/ticketfield/column_prio_16.png");
        } else if(resolution <= 32){
            return getClass().getResource("/com/inet/helpdesk/images/ticketfield/column_prio_16@2x.png");
        }
        return getClass().getResource("/com/inet/helpdesk/images/ticketfield/column_prio_16@3x.png");
    }

    @Override
    public FieldEditDefinition getEditDefinition() {
        return new SelectEditDefinition() {

            @Override
            public String getFieldKey() {
                return TicketFieldDefinitionPriorityId.this.getKey();
            }

            @Override
            public String getDisplayName() {
                return TicketFieldDefinitionPriorityId.this.getDisplayName();
            }

            @Override
            public SelectOptionResult getSelectOptions(List<TicketVO> selectedTickets, String search, int maxCount, int startFrom) {
                ArrayList<SelectOption> list = new ArrayList<>();
                // Sorts by id in descending order, so ids 1, 3, 2 are listed as 3, 2, 1.
                Comparator<PriorityVO> comparator = new Comparator<PriorityVO>() {

                    @Override
                    public int compare(PriorityVO o1, PriorityVO o2) {
                        return o2.getId() - o1.getId();
                    }
                };

                List<PriorityVO> prios = PriorityManager.getInstance().getAll(true);
                prios.sort(comparator);
                for (PriorityVO priorityVO : prios) {
                    String priorityDisplayValue = priorityVO.getDisplayValue();
                    if (priorityDisplayValue == null) {
                        priorityDisplayValue = "";
                    }
                    // The search text must not be null here, because it is lower-cased directly
                    // without the null guard used by the ITIL field. There is also no per-user
                    // usability filter, so every entry whose name matches is offered.
                    if (priorityDisplayValue.toLowerCase().contains(search.toLowerCase())) {
                        list.add(new SelectOption(String.valueOf(priorityVO.getId()), priorityDisplayValue, String.valueOf(priorityVO.getId())));
                    }
                }
                // Paging works as in the ITIL field. A start position past the end gives an empty
                // page with a total of 0, and otherwise the page holds at most maxCount options
                // starting at startFrom, with the full match count as the total.
                if (list.size() < startFrom) {
                    return new SelectOptionResult(0, new ArrayList<>());
                }
                List<SelectOption> subList = list.subList(startFrom, Math.min(list.size(), startFrom + maxCount));
                return new SelectOptionResult(list.size(), subList);
            }

            @Override
            public boolean isAvailable(List<TicketVO> selectedTickets) {
                UserAccount currentUserAccount = UserManager.getInstance().getCurrentUserAccount();
                // A non-supporter sees the field only when the first mandatory field setting for
                // the priority field exists and its user setting is not HIDDEN. When there is no
                // such setting the result is false, and selected tickets are never checked on this
                // path.
                if (!HDUsersAndGroups.isSupporter(currentUserAccount)) {
                    MandatoryFieldsManager mandatoryFieldsManager = ServerPluginManager.getInstance()
                                                                                       .getSingleInstance(
                                                                                               MandatoryFieldsManager.class);
                    List<MandatoryFieldVO<?>> mandatoryFieldSettings = mandatoryFieldsManager.getMandatoryFieldSettings();
                    MandatoryFieldVO<?> mandatoryField = mandatoryFieldSettings.stream()
                                                                                     .filter(f -> f.getTicketField()
                                                                                                   .equals(Tickets.FIELD_PRIORITY_ID))
                                                                                     .findFirst()
                                                                                     .orElse(null);
                    if (mandatoryField != null
                            && mandatoryField.getUserMandatorySetting() != MandatoryFieldVO.MandatoryType.HIDDEN) {
                        return true;
                    }
                    return false;
                } else {
                    if (selectedTickets != null) {
                        // For supporters, the action with id 3 is checked on each selected ticket,
                        // and a non-null result from the checker hides the field. A null selection
                        // leaves the field available.
                        ActionVO action = ActionManager.getInstance().get(3);
                        for (TicketVO ticket : selectedTickets) {
                            if (TicketManager.getTicketActionChecker().checkAction(action, ticket,
                                    TicketManager.getTicketPermissionChecker().getTicketPermissionInfo(ticket)) != null) {
                                return false;
                            }
                        }
                    }
                    return true;
                }
            }

            @Override
            public void updateTicketData(MutableTicketData ticketData, Map<String, String> fieldValues) {
                // An absent or empty field value, or an option with an empty value, leaves the
                // priority unchanged. A value that is not numeric makes Integer.valueOf throw a
                // NumberFormatException.
                String value = fieldValues.get(getFieldKey());
                if (!StringFunctions.isEmpty(value)) {
                    SelectOption selectOption = new Json().fromJson(value, SelectOption.class);
                    String valueString = selectOption.getValue();
                    if (!StringFunctions.isEmpty(valueString)) {
                        Integer prioId = Integer.valueOf(valueString);
                        if (prioId != null) {
                            ticketData.put(Tickets.FIELD_PRIORITY_ID, prioId);
                        }
                    }
                }
            }

            @Override
            public void updateCurrentValue(TicketVO ticket, GUID owner, Map<String, String> currentValues) {
                // Starts at 0, which is still used when a new ticket has no default priority. A
                // null owner passes a null account to the defaults lookup.
                int prioId = 0;
                if (ticket != null) {
                    prioId = ticket.getPriorityID();
                } else {
                    DefaultValuesManager defaultValuesManager = ServerPluginManager.getInstance()
                                                                                   .getSingleInstance(
                                                                                           DefaultValuesManager.class);
                    UserAccount ownerAccount = (owner == null) ? null
                                                               : UserManager.getInstance().getUserAccount(owner);
                    Integer defaultPriorityID = defaultValuesManager.getDefaultPriorityID(ownerAccount);
                    if (defaultPriorityID != null) {
                        prioId = defaultPriorityID.intValue();
                    }
                }
                SelectOption option = new SelectOption(null, "");
                // Looks up the resolved id, including 0. For example, with no ticket and no
                // default this looks up id 0, and if the manager does not know that id the empty
                // option is kept.
                PriorityVO priorityVO = PriorityManager.getInstance().get(prioId);
                if (priorityVO != null) {
                    option = new SelectOption(String.valueOf(prioId), priorityVO.getDisplayValue(), String.valueOf(priorityVO.getId()));
                }
                // Stored as JSON under the field key, which is the same form that updateTicketData
                // parses.
                currentValues.put(getFieldKey(), new Json().toJson(option));
            }
        };
    }
}
