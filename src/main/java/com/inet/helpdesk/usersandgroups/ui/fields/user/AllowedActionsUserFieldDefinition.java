/*
 * Supplies the allowed-ticket-actions field of a user account. The value holds the account's own
 * actions and the actions it inherits from its groups. Members of an admin group inherit every
 * action known to ActionManager.
 */
package com.inet.helpdesk.usersandgroups.ui.fields.user;

import com.inet.classloader.translations.TranslationKey;
import com.inet.helpdesk.core.ticketmanager.fields.FieldVO;
import com.inet.helpdesk.core.ticketmanager.fields.action.ActionManager;
import com.inet.helpdesk.usersandgroups.HDUsersAndGroups;
import com.inet.helpdesk.usersandgroups.ui.fieldgroups.AllowedActionsFieldPanelDefinition;
import com.inet.helpdesk.usersandgroups.ui.fields.group.AllowedActionsGroupFieldDefinition;
import com.inet.helpdesk.usersandgroups.ui.fields.values.AllowedActionsFieldValue;
import com.inet.lib.json.Json;
import com.inet.permissions.SystemPermissionChecker;
import com.inet.usersandgroups.UsersAndGroups;
import com.inet.usersandgroups.api.groups.UserGroupInfo;
import com.inet.usersandgroups.api.groups.UserGroupManager;
import com.inet.usersandgroups.api.ui.fields.user.UserFieldDefinition;
import com.inet.usersandgroups.api.user.UserAccount;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

/**
 * Definition of allowed ticket actions for supporters
 */

public class AllowedActionsUserFieldDefinition extends UserFieldDefinition<Set<Integer>> {

    public AllowedActionsUserFieldDefinition() {
        super(AllowedActionsFieldPanelDefinition.FIELD_PANEL_KEY, HDUsersAndGroups.FIELD_ALLOWED_ACTIONS.getKey(), AllowedActionsGroupFieldDefinition.FIELD_TYPE, 100);
    }

    @Override
    public AllowedActionsFieldValue getFieldValue(UserAccount account) {
        // The TreeSet copy keeps the account's own actions sorted. A null account gives an empty
        // set and no inherited actions.
        Set<Integer> value = (account == null) ? Collections.emptySet() : new TreeSet<>(account.getValue(HDUsersAndGroups.FIELD_ALLOWED_ACTIONS));
        Set<Integer> inheritActions = new HashSet<>();
        if (account != null) {
            UserGroupManager ugman = UserGroupManager.getRecoveryEnabledInstance();
            Set<UserGroupInfo> groupsForUser = ugman.getGroupsForUser(account.getID());
            for (UserGroupInfo userGroupInfo : groupsForUser) {
                // An admin group adds every action id from getAll(true) and skips its own stored
                // list.
                if (userGroupInfo.getType() != null && userGroupInfo.getType().equals(UsersAndGroups.GROUPTYPE_ADMIN)) {
                    inheritActions.addAll(ActionManager.getInstance().getAll(true).stream().map(FieldVO::getId).collect(Collectors.toSet()));
                    continue;
                }
                // Other groups add their stored allowed actions, so the inherited set is the union
                // over all groups of the user.
                inheritActions.addAll(userGroupInfo.getValue(HDUsersAndGroups.GROUP_FIELD_ALLOWED_ACTIONS));
            }
        }
        // With no account, supporter actions are shown as well.
        boolean showSupporterActions = (account == null || HDUsersAndGroups.isSupporter(account));
        return new AllowedActionsFieldValue(value, inheritActions, showSupporterActions);
    }

    @Override
    public String getLabel() {
        // label are in action list itself
        return null;
    }

    @Override
    public boolean isAvailable(UserAccount account) {
        // Depends only on the current user's permission, not on the account passed in.
        return SystemPermissionChecker.checkAccess(UsersAndGroups.PERMISSION_USERS_AND_GROUPS_MANAGER);
    }

    @Override
    public Set<Integer> convertFromString(String value) {
        // Parses a JSON array into a set of Integer elements.
        return new Json().fromJson(value, Set.class, Integer.class);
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
