/*
 * Loads the mandatory-field settings from tblSettings into a cached list and checks ticket values
 * against them when tickets are created, updated or have actions applied. init() turns each
 * settings row into a MandatoryFieldVO by mapping its SetID to a ticket field and decoding the
 * Pflichtfeld bit flags and the Selektion value. The cache is read once and re-read only after
 * settingsCouldHaveChanged clears the static flag. Every check goes through getMandatoryFields,
 * which picks a filter from the ticket, the action and the permissions, validates the filtered
 * fields with checkValueInternal, and then lets each TicketActionExtensionFactory add its own
 * missing fields.
 */
package com.inet.helpdesk.ticketmanager.internal;

import com.inet.helpdesk.core.HDLogger;
import com.inet.helpdesk.core.data.ConnectionFactory;
import com.inet.helpdesk.core.ticketmanager.ExtensionArguments;
import com.inet.helpdesk.core.ticketmanager.TicketManager;
import com.inet.helpdesk.core.ticketmanager.extension.TicketActionExtensionFactory;
import com.inet.helpdesk.core.ticketmanager.fields.MandatoryFieldVO;
import com.inet.helpdesk.core.ticketmanager.fields.MandatoryFieldsManager;
import com.inet.helpdesk.core.ticketmanager.fields.action.ActionManager;
import com.inet.helpdesk.core.ticketmanager.fields.action.ActionVO;
import com.inet.helpdesk.core.ticketmanager.model.MutableTicketData;
import com.inet.helpdesk.core.ticketmanager.model.TicketPermissionContext;
import com.inet.helpdesk.core.ticketmanager.model.TicketVO;
import com.inet.helpdesk.core.ticketmanager.model.TicketVOSingle;
import com.inet.helpdesk.core.ticketmanager.model.Tickets;
import com.inet.helpdesk.core.ticketmanager.model.tickets.TicketField;
import com.inet.helpdesk.shared.model.Status;
import com.inet.helpdesk.usersandgroups.HDUsersAndGroups;
import com.inet.http.servlet.ClientLocale;
import com.inet.permissions.AccessDeniedException;
import com.inet.plugin.ServerPluginManager;
import com.inet.usersandgroups.api.user.UserManager;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Predicate;

import javax.annotation.Nullable;

public class MandatoryFieldsManagerImpl implements MandatoryFieldsManager {

    /**
     * SetID values in tblSettings that select which ticket field a settings row configures;
     * initMandatoryField ignores rows with any other SetID.
     */
    public static final int IDENTIFIER_KEY = 13;
    public static final int PRIORITY_KEY = 14;
    public static final int CATEGORY_KEY = 15;
    public static final int CLASSIFICATION_KEY = 25;
    public static final int ITIL_KEY = 29;
    public static final int TARGET_TIME_KEY = 51;
    public static final int CUSTOM_1_KEY = 17;
    public static final int CUSTOM_2_KEY = 18;
    public static final int CUSTOM_3_KEY = 19;
    public static final int CUSTOM_4_KEY = 20;

    // from tblSettings.Pflichtfeld
    public static final int NONE_BIT = 0;
    /**
     * Bit masks tested against Pflichtfeld; a value of 3 sets both bits, so the field is required
     * for dispatcher and supporter.
     */
    public static final int DISPATCHER_BIT = 1;
    public static final int SUPPORTER_BIT = 2;

    // from tblSettings.Selektion
    public static final int SETTING_BENUTZER_PFLICHTFELD = 2;
    /**
     * Selektion values as decoded by ofNormalIndex; priority and category rows use other
     * orderings, see ofPriority and ofCategory.
     */
    public static final int SETTING_BENUTZER_ANZEIGEN = 1;
    public static final int SETTING_BENUTZER_NICHT_ANZEIGEN = 0;

    /**
     * Replaced as a whole by init with an unmodifiable list and never changed in place; volatile
     * so other threads see the newly assigned list.
     */
    private volatile List<MandatoryFieldVO> mandatoryFields = new ArrayList<>();

    /**
     * Static, so clearing it forces a reload for every instance; it is set only after a complete
     * successful read.
     */
    private static volatile boolean initialized = false;

    /**
     * @return the singleton instance
     */
    public static MandatoryFieldsManagerImpl getInstance() {
        // The cast requires the registered MandatoryFieldsManager to be this class; any other
        // implementation would cause a ClassCastException here.
        return (MandatoryFieldsManagerImpl)ServerPluginManager.getInstance().getSingleInstance(MandatoryFieldsManager.class);
    }

    /**
     * Calling this method enables the internal cache to detect possible changes of the mandatory fields.
     */
    public static void settingsCouldHaveChanged() {
        // The next init call re-reads the table; until then readers keep using the old list.
        initialized = false;
    }

    /**
     * Dummy action that is used to mark that we are changing ticket data fields via normal way.
     */
    private static final ActionVO DUMMY_UPDATE_TICKETDATA_ACTION =
        new ActionVO(-22333, "Update ticket data", -100, true, 0, 0, 0.0, false, 0, true);

    @SuppressWarnings("boxing")
    private void init() {
        // The method is not synchronized, so two threads may both reload; each builds its own list
        // and the last assignment wins.
        if (initialized) {
            return;
        }

        List<MandatoryFieldVO> newFields = new ArrayList<>();
        ConnectionFactory confac =
                ServerPluginManager.getInstance().getSingleInstance(ConnectionFactory.class);
        // Try-with-resources closes the result set, statement and connection in that order, even
        // when reading fails.
        try (Connection con = confac.getConnection();
             Statement stm = con.createStatement();
             ResultSet rs = stm.executeQuery("SELECT * FROM tblSettings");) {

            while (rs.next()) {
                int mandatoryFlag = rs.getInt("Pflichtfeld");
                int selection = rs.getInt("Selektion");
                // An unexpected Selektion makes the of... methods throw IllegalArgumentException,
                // which the SQLException handler does not catch, so it propagates and the flag
                // stays false.
                initMandatoryField(rs.getInt("SetID"), mandatoryFlag, selection, newFields);
            }
            // The list is assigned before the flag, so a thread that sees initialized as true also
            // sees the new list, because both fields are volatile.
            mandatoryFields = Collections.unmodifiableList(newFields);
            initialized = true;
        } catch (SQLException sqle) {
            // After an SQL failure the previous list stays in place and the flag stays false, so
            // the next call tries again.
            HDLogger.error(sqle);
        }
    }

    @SuppressWarnings("unchecked") // Object value use in default value
    private void initMandatoryField(int setIDInDb, int mandatoryFlag, int selection, List<MandatoryFieldVO> mandatoryFields) {
        // Example: Pflichtfeld 2 gives disp false and supporter true.
        boolean disp = (mandatoryFlag & DISPATCHER_BIT) > 0;
        boolean supporter = (mandatoryFlag & SUPPORTER_BIT) > 0;
        TicketField field;
        Object defaultValue = null;
        MandatoryFieldVO.MandatoryType enduser;
        // Identifier, ITIL and target time are always hidden for end users, whatever their
        // Selektion holds.
        switch (setIDInDb) {
            case IDENTIFIER_KEY:
                field = Tickets.FIELD_IDENTIFIER;
                defaultValue = "";
                enduser = MandatoryFieldVO.MandatoryType.HIDDEN;
                break;
            case PRIORITY_KEY:
                field = Tickets.FIELD_PRIORITY_ID;
                // The current priority default is passed as the MandatoryFieldVO default value, so
                // it is read again on every reload.
                defaultValue = DefaultValueManagerImpl.getInstance().getPriorityDefault();
                enduser = ofPriority(selection);
                break;
            case CATEGORY_KEY:
                field = Tickets.FIELD_CATEGORY_ID;
                // A null default means no value is rejected just for equalling a default.
                defaultValue = null;
                enduser = ofCategory(selection);
                break;
            case CLASSIFICATION_KEY:
                field = Tickets.FIELD_CLASSIFICATION_ID;
                // Classification uses 0 as its default; classificationSonderhack also treats 0 as
                // empty.
                defaultValue = Integer.valueOf(0);
                enduser = ofNormalIndex(selection);
                break;
            case ITIL_KEY:
                field = Tickets.FIELD_ITIL_ID;
                defaultValue = Tickets.FIELD_ITIL_ID.getDefaultValue();
                enduser = MandatoryFieldVO.MandatoryType.HIDDEN;
                break;
            case TARGET_TIME_KEY:
                field = Tickets.FIELD_TARGET_TIME;
                defaultValue = Integer.valueOf(0);
                enduser = MandatoryFieldVO.MandatoryType.HIDDEN;
                break;
            case CUSTOM_1_KEY:
                field = Tickets.FIELD_CUSTOM_1;
                defaultValue = "";
                enduser = ofNormalIndex(selection);
                break;
            case CUSTOM_2_KEY:
                field = Tickets.FIELD_CUSTOM_2;
                defaultValue = "";
                enduser = ofNormalIndex(selection);
                break;
            case CUSTOM_3_KEY:
                field = Tickets.FIELD_CUSTOM_3;
                defaultValue = "";
                enduser = ofNormalIndex(selection);
                break;
            case CUSTOM_4_KEY:
                field = Tickets.FIELD_CUSTOM_4;
                defaultValue = "";
                enduser = ofNormalIndex(selection);
                break;
            default:
                return;
        }
        // Unchecked because defaultValue is a plain Object while createFieldVO expects the field's
        // type T.
        mandatoryFields.add(createFieldVO(field, disp, supporter, enduser, defaultValue));
    }

    /**
     * Selektion 0 maps to hidden, 1 to visible and 2 to required; any other value throws.
     */
    private static MandatoryFieldVO.MandatoryType ofNormalIndex(int selection) {
        switch (selection) {
            case SETTING_BENUTZER_NICHT_ANZEIGEN:
                return MandatoryFieldVO.MandatoryType.HIDDEN;
            case SETTING_BENUTZER_ANZEIGEN:
                return MandatoryFieldVO.MandatoryType.VISIBLE;
            case SETTING_BENUTZER_PFLICHTFELD:
                return MandatoryFieldVO.MandatoryType.REQUIRED;
            default:
                throw new IllegalArgumentException("Bad value: " + selection);
        }
    }

    /**
     * Priority swaps the first two values: 0 maps to visible and 1 to hidden. Example: Selektion 1
     * makes priority HIDDEN but a custom field VISIBLE.
     */
    private static MandatoryFieldVO.MandatoryType ofPriority(int selection) {
        switch (selection) {
            case 0 :
                return MandatoryFieldVO.MandatoryType.VISIBLE;
            case 1:
                return MandatoryFieldVO.MandatoryType.HIDDEN;
            case 2:
                return MandatoryFieldVO.MandatoryType.REQUIRED;
            default:
                throw new IllegalArgumentException("Bad value: " + selection);
        }
    }

    /**
     * Category swaps the last two values: 1 maps to required and 2 to hidden.
     */
    private static MandatoryFieldVO.MandatoryType ofCategory(int selection) {
        switch (selection) {
            case 0:
                return MandatoryFieldVO.MandatoryType.VISIBLE;
            case 1:
                return MandatoryFieldVO.MandatoryType.REQUIRED;
            case 2:
                return MandatoryFieldVO.MandatoryType.HIDDEN;
            default:
                throw new IllegalArgumentException("Bad value: " + selection);
        }
    }

    private <T> MandatoryFieldVO<T> createFieldVO(TicketField<T> field, boolean disp, boolean supporter,
                                                  MandatoryFieldVO.MandatoryType enduser, T defaultValue) {
        return new MandatoryFieldVO<>(field, disp, supporter, enduser, defaultValue);
    }

    /**
     * Uses the dummy action, whose ID is neither 4 nor 5. Without the supporter rule it reaches
     * only the access check, and no built-in fields are checked; extensions still run.
     */
    public void checkMandatoryFieldsForUpdateTicketData(TicketVO ticket, MutableTicketData ticketData,
                                                        ExtensionArguments extArgs) {
        Map<TicketField<?>, String> fields = getMandatoryFields(ticket,
                                                                DUMMY_UPDATE_TICKETDATA_ACTION,
                                                                f -> ticketData.get(f),
                                                                TicketManager.getTicketPermissionChecker()
                                                                             .getTicketPermissionInfo(ticket.getID()),
                                                                extArgs);
        if (!fields.isEmpty()) {
            // Only one message is thrown. It is taken from HashMap iteration order, so which one
            // is unspecified when several fields are missing.
            throw new IllegalArgumentException(fields.values().iterator().next());
        }
    }

    /**
     * Checks all fields that must be filled for enduser on ticket creation.
     *
     * @param ticketData
     * @param extArgs
     */
    public void checkMandatoryUserValuesOnTicketCreation(MutableTicketData ticketData,
                                                         ExtensionArguments extArgs) {
        // Action 4 with a null ticket skips the supporter branch and selects the end-user REQUIRED
        // filter, checked as an artificial ticket owner.
        ActionVO action = ActionManager.getInstance().get(4);
        Map<TicketField<?>, String> fields = getMandatoryFields(null, action, f -> ticketData.get(f), TicketPermissionContext.artificialTicketOwner(), extArgs);
        if (!fields.isEmpty()) {
            throw new IllegalArgumentException(fields.values().iterator().next());
        }
    }

    /**
     * Checks all fields that must be filled for dispatcher on ticket creation.
     *
     * @param ticketData
     * @param extArgs
     */
    public void checkMandatoryDispatcherValuesOnTicketCreation(MutableTicketData ticketData,
                                                               ExtensionArguments extArgs) {
        // Action 5 with a null ticket selects the dispatcher filter.
        ActionVO action = ActionManager.getInstance().get(5);
        Map<TicketField<?>, String> fields = getMandatoryFields(null, action, f -> ticketData.get(f), TicketPermissionContext.artificialDispatcherForInquiry(), extArgs);
        if (!fields.isEmpty()) {
            throw new IllegalArgumentException(fields.values().iterator().next());
        }
    }

    /**
     * Checks the ticket fields based on the user's permissions and the settings of the must-fill fields.
     *
     * @param ticket current ticket or null if we are generating fields for a create ticket
     * @param action action currently performed
     * @param finalTicketData current (modified) ticket values
     * @param ticketPermissionInfo current ticket permission information
     * @param extensionArgs additional arguments to transfer between calls
     */
    public void checkMandatoryFields(TicketVO ticket,
                                     ActionVO action,
                                     MutableTicketData finalTicketData,
                                     TicketPermissionContext ticketPermissionInfo,
                                     ExtensionArguments extensionArgs) {
        // Values come from the modified ticket data, so pending changes are checked rather than
        // the stored ticket.
        Map<TicketField<?>, String> fields =
                getMandatoryFields(ticket, action, f -> finalTicketData.get(f), ticketPermissionInfo, extensionArgs);
        if (!fields.isEmpty()) {
            throw new IllegalArgumentException(fields.values().iterator().next());
        }
    }

    /**
     * Returns a map from each failing field to its message; an empty map means every check passed.
     * The ticket may be null, and the extension factories receive it unchanged.
     */
    private Map<TicketField<?>, String> getMandatoryFields(@Nullable TicketVO ticket,
                                                           ActionVO action,
                                                           Function<TicketField<?>, ?> valueProvider,
                                                           TicketPermissionContext ticketPermissionInfo,
                                                           ExtensionArguments extensionArgs) {
        // Makes sure the settings are loaded before the list is filtered.
        init();

        HashMap<TicketField<?>, String> requiredFields = new HashMap<>();

        Predicate<? super MandatoryFieldVO> filter;
        // The branches are checked in order. Example: a supporter acting with action 5 on an open,
        // dispatched single ticket gets the supporter filter, not the dispatcher one.
        if (ticket != null && mustCheckMandatorySupporterFields(ticket, ticketPermissionInfo, action)) {
            // is a supporterMandantory filter
            filter = f -> f.isRequiredForSupporter();
        } else if (action.getId() == 5) {
            filter = f -> f.isRequiredForDispatcher();
        } else if (action.getId() == 4) {
            filter = f -> f.getUserMandatorySetting() == MandatoryFieldVO.MandatoryType.REQUIRED;
        } else {
            // Only this fall-through branch checks access, and it throws rather than returning an
            // empty map.
            if (!ticketPermissionInfo.hasAnyAccessToTicket()) {
                throw new AccessDeniedException();
            }
            filter = f -> false;
        }

        mandatoryFields.stream().filter(filter).forEach(f -> {
            // The field's default counts as unchanged, so a value equal to it is reported like a
            // missing value.
            String message = checkValueInternal(f.getTicketField(), valueProvider.apply(f.getTicketField()), f.getDefaultValueToBeChanged());
            if (message != null) {
                requiredFields.put(f.getTicketField(), message);
            }
        });

        // An extension can report fields through the callback, which checks values with no
        // default, or through its returned map, which is merged in. Both write into the same map,
        // so later entries overwrite earlier ones for the same field.
        ServerPluginManager.getInstance().get(TicketActionExtensionFactory.class).forEach(f -> {
            requiredFields.putAll(f.checkForMandatoryFields(ticket, action, tf -> {
                String message = checkValueInternal(tf, valueProvider.apply(tf), null);
                if (message != null) {
                    requiredFields.put(tf, message);
                }
            }, extensionArgs));
        });

        return requiredFields;
    }

    /*
     * @see com.inet.helpdesk.core.ticketmanager.fields.MandatoryFieldsManager#getInfoAboutFieldsToChangeBeforeAction(com.inet.helpdesk.core.ticketmanager.model.TicketVO, com.inet.helpdesk.core.ticketmanager.fields.action.ActionVO)
     */
    @Override
    public Map<TicketField<?>, String> getInfoAboutFieldsToChangeBeforeAction(TicketVO ticket, ActionVO actionToApply) {
        // A fresh ExtensionArguments is created for each call, so nothing is carried over between
        // calls.
        return getInfoAboutFieldsToChangeBeforeActionWithExtArgs(ticket, actionToApply, ExtensionArguments.create());
    }

    /*
     * @see com.inet.helpdesk.core.ticketmanager.fields.MandatoryFieldsManager#getInfoAboutFieldsToChangeBeforeActionWithExtArgs(com.inet.helpdesk.core.ticketmanager.model.TicketVO, com.inet.helpdesk.core.ticketmanager.fields.action.ActionVO, com.inet.helpdesk.core.ticketmanager.ExtensionArguments)
     */
    @Override
    public Map<TicketField<?>, String> getInfoAboutFieldsToChangeBeforeActionWithExtArgs(TicketVO ticket,
                                                                                         ActionVO actionToApply,
                                                                                         ExtensionArguments extArgs) {
        // Values are read from the stored ticket, not from pending changes. The ticket must not be
        // null, because its ID is read for the permission lookup.
        return getMandatoryFields(ticket, actionToApply, f -> ticket.getValue(f),
                                  TicketManager.getTicketPermissionChecker()
                                               .getTicketPermissionInfo(ticket.getID()),
                                  extArgs);
    }

    /**
     * @param ticketField
     * @param obj the value of the field. Can be null if the field can not be defined by the user
     * @param defaultValueNotToBeSet the default value which may not be the filled value for the ticket
     * @return the error message or null
     */
    private String checkValueInternal(TicketField<?> ticketField, Object obj, Object defaultValueNotToBeSet) {
        // A value passes only if it is non-null, not a blank String, not equal to the default, and
        // not a classification of 0. Example: a priority equal to the default fails and, being
        // non-null, gets the prioMustBeChanged message.
        if (obj != null
            && (!(obj instanceof String) || !((String)obj).isBlank())
            && (defaultValueNotToBeSet == null || !defaultValueNotToBeSet.equals(obj))
            && !classificationSonderhack(ticketField, obj)) {
            return null;
        }
        // A null priority or ITIL value falls through to the generic missing-field message instead
        // of a must-be-changed message.
        if (obj != null && ticketField == Tickets.FIELD_PRIORITY_ID) {
            return Tickets.MSG.getMsg("error.prioMustBeChanged");
        } else if (obj != null && ticketField == Tickets.FIELD_ITIL_ID) {
            return Tickets.MSG.getMsg("error.itilMustBeChanged");
        } else {
            // The field label is localized with the current thread's client locale.
            return Tickets.MSG.getMsg("error.missingFieldValue", ticketField.getLabel(ClientLocale.getThreadLocale()));
        }
    }

    /**
     * If classification is Required then the empty value would be 0.
     * Only for classification.
     * 
     * @param ticketField
     * @param obj
     * @return true if 0 should be treated as an empty value 
     */
    private boolean classificationSonderhack(TicketField<?> ticketField, Object obj) {
        // Only an Integer 0 matches; other numeric types holding 0 are not treated as empty.
        return ticketField == Tickets.FIELD_CLASSIFICATION_ID && obj instanceof Integer && ((Integer)obj).intValue() == 0;
    }

    @Override
    public List<MandatoryFieldVO> getMandatoryFieldSettings() {
        init();
        // Returns the cached unmodifiable list, or the initial empty list if no read has succeeded
        // yet.
        return mandatoryFields;
    }

    /**
     * To determine whether the supporter mandatories should be taken or the global user mandatories.
     * The supporter mandatories are taken if the status is not a deleted status, the action is not -22 or -33,
     * the user has resource access to the ticket, the ticket is open and dispatched, is a single ticket
     * and the current user is not a privileged user.
     *
     * @param ticket current ticket
     * @param ticketPermissionInfo
     * @param action performed action
     * @return true it mandatory fields for supporter must be checked
     */
    public static boolean mustCheckMandatorySupporterFields(TicketVO ticket, TicketPermissionContext ticketPermissionInfo, ActionVO action) {
        // A negative action status ID falls back to the ticket's own status. Example: action
        // status -1 with ticket status 3 checks status 3.
        int status = action.getStatusID() >= 0 ? action.getStatusID() : ticket.getStatusID();
        boolean isNonTicketActionOrEndedTicket = Status.isDeletedStatus(status);
        if (isNonTicketActionOrEndedTicket) {
            return false;
        }
        // Actions -22 and -33 never use the supporter checks.
        if (action.getId() == -22) {
            return false;
        }
        if (action.getId() == -33) {
            return false;
        }
        if (!ticketPermissionInfo.hasResourceAccessToTicket()) {
            return false;
        }
        if (!ticket.isOpenAndDispatched()) {
            return false;
        }
        // Bundle views and other non-single ticket types are excluded.
        if (!(ticket instanceof TicketVOSingle)) {
            return false;
        }
        // Privileged users skip the supporter checks, so getMandatoryFields falls through to its
        // action-based branches for them.
        if (HDUsersAndGroups.isPrivilegedUser(UserManager.getInstance().getCurrentUserAccountID())) {
            return false;
        }
        return true;
    }
}
