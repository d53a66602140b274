/*
 * Defines the ticket field for the ITIL id. getEditDefinition builds an anonymous select editor on
 * each call, and every method of that editor reads the ItilManager singleton at call time. The
 * editor lists usable ITIL entries as a searchable, paged option list. It fills the current value
 * from the ticket or the configured ITIL setting, limits editing to supporters whose selected
 * tickets pass an action check, and writes the chosen id back into the ticket data. Values pass to
 * and from the UI as JSON-serialized select options, and the column icon is picked by resolution.
 */
package com.inet.helpdesk.core.ticketmanager.fielddefinitions;

import com.inet.config.ConfigValue;
import com.inet.field.SelectOption;
import com.inet.field.SelectOptionResult;
import com.inet.helpdesk.config.HDConfigKeys;
import com.inet.helpdesk.core.data.LocalizationBundle;
import com.inet.helpdesk.core.data.TranslationTextConnector;
import com.inet.helpdesk.core.ticketmanager.TicketManager;
import com.inet.helpdesk.core.ticketmanager.fields.action.ActionManager;
import com.inet.helpdesk.core.ticketmanager.fields.action.ActionVO;
import com.inet.helpdesk.core.ticketmanager.fields.itil.ItilManager;
import com.inet.helpdesk.core.ticketmanager.fields.itil.ItilVO;
import com.inet.helpdesk.core.ticketmanager.model.MutableTicketData;
import com.inet.helpdesk.core.ticketmanager.model.TicketVO;
import com.inet.helpdesk.core.ticketmanager.model.Tickets;
import com.inet.helpdesk.core.ticketmanager.ui.model.FieldEditDefinition;
import com.inet.helpdesk.core.ticketmanager.ui.model.ItilSelectOption;
import com.inet.helpdesk.core.ticketmanager.ui.model.SelectEditDefinition;
import com.inet.helpdesk.usersandgroups.HDUsersAndGroups;
import com.inet.http.servlet.ClientLocale;
import com.inet.id.GUID;
import com.inet.lib.json.Json;
import com.inet.lib.util.StringFunctions;
import com.inet.plugin.ServerPluginManager;
import com.inet.usersandgroups.api.user.UserManager;

import java.net.URL;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

/**
 * Ticket field definition for the ITIL id
 */
public class TicketFieldDefinitionItilId extends AbstractTicketFieldDefinitionWithGenericFieldsManager {
    /**
     * Shared by all instances and read in updateCurrentValue as the starting ITIL id, which is
     * kept only when no ticket is passed in.
     */
    private static ConfigValue<Integer> ITIL = new ConfigValue<>(HDConfigKeys.DEFAULT_TICKET_ITIL_ID);

    /**
     * @param prio the priority of this field definition
     */
    public TicketFieldDefinitionItilId(int prio) {
        // Binds the ITIL id field key to the ItilManager singleton as this field's generic fields
        // manager.
        super(Tickets.FIELD_ITIL_ID, ItilManager.getInstance(), prio);
    }

    @Override
    public FieldEditDefinition getEditDefinition() {
        ServerPluginManager spm = ServerPluginManager.getInstance();
        LocalizationBundle localizationBundle = spm.getSingleInstance(LocalizationBundle.class);
        localizationBundle.getInstance(ClientLocale.getThreadLocale(), spm.getSingleInstance(TranslationTextConnector.class));
        // A new anonymous editor is returned on every call, so it holds no state of its own
        // between calls.
        return new SelectEditDefinition() {

            @Override
            public String getFieldKey() {
                return TicketFieldDefinitionItilId.this.getKey();
            }

            @Override
            public String getDisplayName() {
                return TicketFieldDefinitionItilId.this.getDisplayName();
            }

            @Override
            public String getDisplayType() {
                return "itilselect";
            }

            @Override
            public SelectOptionResult getSelectOptions(List<TicketVO> selectedTickets, String search, int maxCount,
                                                          int startFrom) {
                ArrayList<SelectOption> list = new ArrayList<>();
                // Sorts non-master entries before master entries, then case-insensitively by
                // display value, with a null value treated as "". For example, master "a", slave
                // "b" and slave "A" end up as "A", "b", "a".
                Comparator<ItilVO> comparator = (o1, o2) -> {
                    if (o1.isMasterType() && !o2.isMasterType()) {
                        return 1;
                    }
                    if (!o1.isMasterType() && o2.isMasterType()) {
                        return -1;
                    }
                    String d1 = o1.getDisplayValue() != null ? o1.getDisplayValue() : "";
                    String d2 = o2.getDisplayValue() != null ? o2.getDisplayValue() : "";
                    return d1.compareToIgnoreCase(d2);
                };
                // A null search becomes "", which every display value contains, so nothing is
                // filtered out by text.
                search = search != null ? search : "";
                ItilManager manager = ItilManager.getInstance();
                List<ItilVO> itils = manager.getAll(true);
                // Sorts the list returned by the manager in place before it is filtered.
                itils.sort(comparator);
                for (ItilVO itilVO : itils) {
                    String itilDisplayValue = itilVO.getDisplayValue();
                    if (itilDisplayValue == null) {
                        itilDisplayValue = "";
                    }
                    // Keeps an entry only when its display value contains the search text,
                    // ignoring case, and the current user may use that entry id.
                    if (itilDisplayValue.toLowerCase().contains(search.toLowerCase())
                            && ItilManager.getInstance().isUsableByCurrentUser(itilVO.getId())) {
                        list.add(createOption(itilVO));
                    }
                }

                // A start position past the end returns an empty page with a total of 0 rather
                // than the real match count. For example, with 5 matches and startFrom 10 the
                // total is 0, while startFrom 5 reaches the next line and returns an empty page
                // with a total of 5.
                if (list.size() < startFrom) {
                    return new SelectOptionResult(0, new ArrayList<>());
                }
                // With 25 matches, startFrom 20 and maxCount 10, the page is indices 20 to 24 (5
                // options) and the total is 25. The page is a subList view of the full list.
                List<SelectOption> subList = list.subList(startFrom, Math.min(list.size(), startFrom + maxCount));
                return new SelectOptionResult(list.size(), subList);
            }

            // Both the option value and the option id are the ITIL id as a string. The parent
            // label is a localized master or slave group text, which matches the grouping used by
            // the comparator.
            private SelectOption createOption(final ItilVO itilVO) {
                String parent = null;
                if(itilVO.isMasterType()) {
                    parent = Tickets.MSG.getMsg("default.ticket.itil.master");
                } else {
                    parent = Tickets.MSG.getMsg("default.ticket.itil.slave");
                }
                return new ItilSelectOption(String.valueOf(itilVO.getId()), itilVO.getDisplayValue(), String.valueOf(itilVO.getId()), itilVO.getInfo(), parent);
            }

            @Override
            public void updateCurrentValue(TicketVO ticket, GUID owner, Map<String, String> currentValues) {
                Integer itilId = ITIL.get();
                if (ticket != null) {
                    // A ticket's own ITIL id always replaces the configured value, even when the
                    // ticket's id is null.
                    itilId = ticket.getItilID();
                }
                // Stays as an empty option with a null value when there is no id or the manager
                // does not know the id.
                SelectOption option = new SelectOption(null, "");
                if (itilId != null) {
                    ItilVO itilVO = ItilManager.getInstance().get(itilId);
                    if (itilVO != null) {
                        option = new SelectOption(String.valueOf(itilId), itilVO.getDisplayValue(), String.valueOf(itilVO.getId()));
                    }
                }
                // Stored as JSON under the field key, which is the same form that updateTicketData
                // parses.
                currentValues.put(getFieldKey(), new Json().toJson(option));
            }

            @Override
            public boolean isAvailable(List<TicketVO> selectedTickets) {
                // Only supporters can edit this field, whatever tickets are selected.
                if (!HDUsersAndGroups.isSupporter(UserManager.getInstance().getCurrentUserAccount())) {
                    return false;
                }

                // A null selection skips the per-ticket check, so the field is available to any
                // supporter. Otherwise a non-null result from the action checker for the action
                // with id -15 on any selected ticket makes the field unavailable.
                if (selectedTickets != null) {
                    ActionVO action = ActionManager.getInstance().get(-15);
                    for (TicketVO ticket : selectedTickets) {
                        if (TicketManager.getTicketActionChecker().checkAction(action, ticket,
                                TicketManager.getTicketPermissionChecker().getTicketPermissionInfo(ticket)) != null) {
                            return false;
                        }
                    }
                }
                return true;
            }

            @Override
            public void updateTicketData(MutableTicketData ticketData, Map<String, String> fieldValues) {
                // A missing or empty field value, or an option with an empty value, leaves the
                // ticket's ITIL id unchanged, so this path never clears it.
                String value = fieldValues.get(getFieldKey());
                if (!StringFunctions.isEmpty(value)) {
                    SelectOption selectOption = null;
                    selectOption = new Json().fromJson(value, ItilSelectOption.class);
                    String valueString = selectOption.getValue();
                    if (!StringFunctions.isEmpty(valueString)) {
                        // A value that is not numeric makes Integer.valueOf throw a
                        // NumberFormatException.
                        Integer itilId = Integer.valueOf(selectOption.getValue());
                        if (itilId != null) {
                            ticketData.put(Tickets.FIELD_ITIL_ID, itilId);
                        }
                    }
                }
            }
        };
    }

    @Override
    public URL getColumnIcon(Integer resolution) {
        // Picks the icon by resolution: up to 16 gives the base image, up to 32 gives @2x, and
        // anything larger gives @3x. For example, 24 selects the @2x image.
        if(resolution <= 16) {
            return getClass().getResource("/com/inet/helpdesk/images/ticketfield/itil_16.png");
        } else if(resolution <= 32){
            return getClass().getResource("/com/inet/helpdesk/images/ticketfield/itil_16@2x.png");
        }
        return getClass().getResource("/com/inet/helpdesk/images/ticketfield/itil_16@3x.png");
    }

}
