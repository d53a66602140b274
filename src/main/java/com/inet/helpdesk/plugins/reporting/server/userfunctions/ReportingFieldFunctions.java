package com.inet.helpdesk.plugins.reporting.server.userfunctions;

import com.inet.cache.MemoryStoreMap;
import com.inet.helpdesk.core.HDLogger;
import com.inet.helpdesk.core.data.ServerDataException;
import com.inet.helpdesk.core.data.ServerValuesConnector;
import com.inet.helpdesk.core.ticketmanager.model.Tickets;
import com.inet.helpdesk.core.ticketmanager.ui.model.TicketFieldDefinition;
import com.inet.helpdesk.shared.model.general.ContextType;
import com.inet.helpdesk.usersandgroups.HDUsersAndGroups;
import com.inet.plugin.DynamicExtensionManager;
import com.inet.plugin.ServerPluginManager;
import com.inet.report.formula.UserDefinedFunction;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Provides various functions for reports to support field management.
 *
 */
public class ReportingFieldFunctions implements UserDefinedFunction {
    /**
     * Both caches are keyed per user account, so each account gets its own visibility list and
     * translation map.
     */
    private static MemoryStoreMap<UserAccount, Map<String, String>> mapTranslation = new MemoryStoreMap<>();
    private static MemoryStoreMap<UserAccount, List<String>> mapVisiblity = new MemoryStoreMap<>();

    /**
     * Initializes the visibilities for the current user account.
     *
     * @param currentUserAccount the current user account
     */
    private static void initVisibilities(final UserAccount currentUserAccount) {
        // The cache entry is built once per account and reused until it expires.
        if (mapVisiblity.containsKey(currentUserAccount)) {
            return;
        }

        // cached entries expire after a timeout
        mapVisiblity.setTimeout(30, false);

        // Supporters see every registered ticket field. Other users see only the fields visible to
        // end users.
        boolean supporter = HDUsersAndGroups.isSupporter(currentUserAccount);
        List<TicketFieldDefinition> ticketFieldDefinitions;
        if (supporter) {
            ticketFieldDefinitions = DynamicExtensionManager.getInstance().get(TicketFieldDefinition.class);
        } else {
            ticketFieldDefinitions = Tickets.getFieldsVisibleForEnduser();
        }

        List<String> visibleCols = new ArrayList<>();

        ticketFieldDefinitions.forEach((col) -> {
            visibleCols.add(col.getKey());
        });

        mapVisiblity.put(currentUserAccount, visibleCols);
    }

    /**
     * check if field is visible for user
     * returns false also if parameter or parameter value is null
     *
     * @param column the column name to check
     * @return if the field is visible, returns false also if parameter or parameter value is null
     */
    public static boolean isFieldVisible(String column) {
        if (column == null) {
            return false;
        }
        // The result depends on the current user's account, not on any parameter.
        UserAccount currentUserAccount = UserManager.getInstance().getCurrentUserAccount();
        initVisibilities(currentUserAccount);
        // Only field keys are compared, so a display name never matches.
        return mapVisiblity.get(currentUserAccount).contains(column);

    }

    /**
     * Initializes the value to name translations for the current user account.
     *
     * @param currentUserAccount the current user account
     */
    private static void initTranslations(final UserAccount currentUserAccount) {
        if (mapTranslation.containsKey(currentUserAccount)) {
            return;
        }

        // cached entries expire after a timeout
        mapTranslation.setTimeout(30, false);

        // Translations are built from all field definitions, whatever the user's role.
        List<TicketFieldDefinition> ticketFieldDefinitions =
                DynamicExtensionManager.getInstance().get(TicketFieldDefinition.class);

        Map<String, String> translations = new HashMap<>();

        ticketFieldDefinitions.forEach((col) -> {
            translations.put(col.getKey(), col.getDisplayName());
        });

        mapTranslation.put(currentUserAccount, translations);
    }

    /**
     * Get translation for field by name
     *
     * @param column the column to get translation for
     * @return the field translation, empty if the column is null, null if the field or translation is not found
     */
    public static String getFieldTranslation(String column) {
        // A null column gives "". An unknown column gives null from the map.
        if (column == null) {
            return "";
        }
        UserAccount currentUserAccount = UserManager.getInstance().getCurrentUserAccount();
        initTranslations(currentUserAccount);
        return mapTranslation.get(currentUserAccount).get(column);
    }

    /**
     * get mask for supporter - is used in ticket individual report
     *
     * @param userId user id
     */
    public static String getReaStepEditor(int userId) {
        // Gives "" when supporter names are hidden, "unknownUser" for an unknown ID, and the
        // display name otherwise.
        if (isSupporterNameDisplayable()) {
            UserAccount userAccount = HDUsersAndGroups.getUserAccount(userId);
            if(userAccount!=null) {
                return userAccount.getDisplayName();
            } else {
                return "unknownUser";
            }
        } else {
            return "";
        }
    }

    /**
     * should supporter name shown?
     */
    public static boolean isSupporterNameDisplayable () {
        try {
            ServerPluginManager spm = ServerPluginManager.getInstance();
            ServerValuesConnector serverValuesConnector = spm.getSingleInstance( ServerValuesConnector.class );
            // The setting is read for the end-user context.
            return serverValuesConnector.isSupporterNameDisplayable( ContextType.enduser );

        } catch( ServerDataException e ) {
            HDLogger.error( e );
        }
            // On ServerDataException the name is treated as hidden.
            return false;
    }
}
