/*
 * Shows an import hint on a user's master data only when the account came from a scheduled import.
 * isFromAutomatedImport requires the dataimport plugin to be loaded and the account's import name
 * to match a configured user import. That import must have a non-manual schedule and at least one
 * selection column.
 */
package com.inet.helpdesk.usersandgroups.ui.fields.user;

import com.inet.classloader.translations.TranslationKey;
import com.inet.helpdesk.config.UserImportConfigInfo;
import com.inet.helpdesk.config.UserImportConfigInfoMap;
import com.inet.helpdesk.core.data.DataImportConnector;
import com.inet.helpdesk.core.model.dataimport.DataImportSchedule;
import com.inet.helpdesk.usersandgroups.HDFieldDisplayNameProvider;
import com.inet.helpdesk.usersandgroups.HDUsersAndGroups;
import com.inet.lib.util.StringFunctions;
import com.inet.plugin.ServerPluginManager;
import com.inet.usersandgroups.api.ui.fields.user.HintUserFieldDefinition;
import com.inet.usersandgroups.api.user.UserAccount;

import java.util.List;

/**
 * Definition of hint for fields populated by an import, which are only editable when "read-only" is switched off.
 * The field should always be declared as "read-only".
 *
 */
public class ImportedHintUserFieldDefinition extends HintUserFieldDefinition {

    /**
     * @see HintUserFieldDefinition#HintUserFieldDefinition(String, int)
     */
    public ImportedHintUserFieldDefinition(final String panelKey, final int priority) {
        super(panelKey, priority);
    }

    @Override
    public String getHint() {
        return HDFieldDisplayNameProvider.MSG.getMsg("field.masterdata.import.hint");
    }

    @Override
    public boolean isAvailable(final UserAccount userAccount) {
        // The hint is hidden for null accounts and for accounts that are not from a scheduled
        // import.
        return isFromAutomatedImport(userAccount);
    }

    /**
     * Package-private and static, so other classes in this package can run the same check without
     * an instance.
     */
    static boolean isFromAutomatedImport(final UserAccount userAccount) {
        if (userAccount == null) {
            return false;
        }
        ServerPluginManager spm = ServerPluginManager.getInstance();
        // The plugin check comes before the lookup of DataImportConnector, which is needed to read
        // the import configurations.
        if (!spm.isPluginLoaded("dataimport")) {
            return false;
        }
        String importName = userAccount.getValue(HDUsersAndGroups.FIELD_IMPORT_NAME);
        if (StringFunctions.isEmpty(importName)) {
            return false;
        }
        DataImportConnector dic = spm.getSingleInstance(DataImportConnector.class);
        UserImportConfigInfoMap userImports = dic.getUserImports();
        for (String key : userImports.keySet()) {
            UserImportConfigInfo userImportConfigInfo = userImports.get(key);
            // Import configurations are matched by UID against the import name stored on the
            // account.
            if (userImportConfigInfo.getUid().equals(importName)) {
                DataImportSchedule schedule = userImportConfigInfo.getSchedule();
                // A matching import with a MANUAL schedule does not count; the loop goes on to the
                // other entries.
                if (!schedule.getMainOption().equals(DataImportSchedule.MainTimeOption.MANUAL)) {
                    //List of columns with master data information
                    List<String> selectionColumns = userImportConfigInfo.getSelectionColumns();
                    if (!selectionColumns.isEmpty()) {
                        return true;
                    }
                }
            }
        }
        // Reached when no configured import meets all three conditions.
        return false;
    }

    @Override
    public String getDescription() {
        return null;
    }

    @Override
    public TranslationKey getLabelTranslationKey() {
        return null;
    }

}
