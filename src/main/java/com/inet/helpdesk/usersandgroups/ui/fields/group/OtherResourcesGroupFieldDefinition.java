/*
 * Builds the paged option list for choosing another resource group, with a leading "do not move
 * tickets" choice. getOptions removes the edited group and its descendants, keeps only resource
 * groups and sorts them by a path key built by the inner GroupInfo class. It then numbers the rows
 * with a running index to decide which ones fall inside the requested page. The other overrides
 * return null or do nothing, so the field stores and validates nothing of its own.
 */
package com.inet.helpdesk.usersandgroups.ui.fields.group;

import com.inet.field.SelectOption;
import com.inet.field.SelectOptionResult;
import com.inet.helpdesk.usersandgroups.HDFieldDisplayNameProvider;
import com.inet.helpdesk.usersandgroups.HDUsersAndGroups;
import com.inet.http.ClientMessageException;
import com.inet.id.GUID;
import com.inet.lib.util.StringFunctions;
import com.inet.usersandgroups.api.groups.UserGroupInfo;
import com.inet.usersandgroups.api.groups.UserGroupManager;
import com.inet.usersandgroups.api.groups.UserGroupTreeUtils;
import com.inet.usersandgroups.api.ui.fields.UserGroupUpdateData;
import com.inet.usersandgroups.api.ui.fields.group.SelectGroupFieldDefinition;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * Select field listing the other resource groups to which the tickets of a resource can be moved
 */
public class OtherResourcesGroupFieldDefinition extends SelectGroupFieldDefinition<String> {

    /**
     * create instance
     */
    public OtherResourcesGroupFieldDefinition() {
        super("resource", "otherresources", 0);
    }

    @Override
    public String getLabel() {
        return null;
    }

    @Override
    public SelectOptionResult getOptions(final UserGroupInfo group, String filter, int start, int count) {
        UserGroupManager groupManager = UserGroupManager.getRecoveryEnabledInstance();
        Set<UserGroupInfo> allGroups = groupManager.getAllGroups();
        // Descendants are collected before the set is pruned below, because a group cannot move
        // its tickets into its own subtree.
        List<UserGroupInfo> foundGroups = UserGroupTreeUtils.findDescendantGroups(group, allGroups).getDescendantGroups();
        int iterationCount = 0;
        if (!StringFunctions.isEmpty(filter)) {
            // The filter is lowercased once here; the display-name check in the loop lowercases
            // only the name and relies on this.
            filter = filter.toLowerCase();
        }
        // Keys are path strings that contain each ancestor's GUID, so groups sharing a display
        // name still get distinct keys.
        TreeMap<String, GroupInfo> sortedTreeMap = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        allGroups.removeAll(foundGroups);
        // The edited group is removed by GUID in case it is not one of the descendants found
        // above.
        allGroups.removeIf(ugi -> group.getID().equals(ugi.getID()));
        allGroups.forEach(g -> {
            if (g.getType() != HDUsersAndGroups.RESOURCE) {
                return;
            }
            GroupInfo gi = new GroupInfo(g);
            sortedTreeMap.put(gi.path, gi);
        });
        String deleteOnlyLabel = HDFieldDisplayNameProvider.MSG.getMsg("usersandgroupsmanager.groupFieldDefinition.resource.otherresources.donotmovetickets");
        List<SelectOption> options = new ArrayList<>();
        boolean deleteOnlyMatches = true;
        // A filter of only spaces still counts as matching, so the delete option appears. Example:
        // filter "do" keeps the option if the localized label starts with "do".
        if (!StringFunctions.isEmpty(filter) && filter.trim().length() > 0 && !deleteOnlyLabel.toLowerCase().startsWith(filter.toLowerCase())) {
            deleteOnlyMatches = false;
        }
        // The delete option takes index 0 and is added only on the first page.
        boolean addDeleteOnlyOption = (start == 0) && deleteOnlyMatches;
        if (addDeleteOnlyOption) {
            options.add(new SelectOption("", deleteOnlyLabel));
        }
        // After this step the first group would take index 1, the slot right after the delete
        // option.
        iterationCount++;
        for (Map.Entry<String, GroupInfo> entry : sortedTreeMap.entrySet()) {
            GroupInfo currentGroup = entry.getValue();
            // A group is skipped, and gets no index, unless its full ancestor path name contains
            // the filter.
            if (!StringFunctions.isEmpty(filter)) {
                String groupDisplayName = currentGroup.displayName.toLowerCase();
                if (!groupDisplayName.contains(filter)) {
                    continue;
                }
            }
            // The null-valued "move tickets to" header takes index 1 on every page when the delete
            // option matches, and is added on the first page only. Example: start 0, count 10, three
            // matches gives delete option, header, groups at 2..4, and a total of 5.
            if (iterationCount == 1 && deleteOnlyMatches) {
                // add this option, if it is the first group in the list (directly after the "Do not move tickets" option)
                if (start == 0) {
                    options.add(new SelectOption(null, HDFieldDisplayNameProvider.MSG.getMsg("usersandgroupsmanager.groupFieldDefinition.resource.otherresources.moveticketsto")));
                }
                iterationCount++;
            }
            // Only group rows are checked against start and count; the delete option and the
            // header were added above without this check.
            if (iterationCount >= start && iterationCount < start + count) {
                options.add(new SelectOption(currentGroup.guid.toString(), currentGroup.displayName));
            }

            iterationCount++;
        }
        // The total is the next free index, counting the delete option slot. With no matching
        // groups it stays 1.
        return new SelectOptionResult(iterationCount, options);
    }

    @Override
    public SelectOption getValue(UserGroupInfo group) {
        return null;
    }

    @Override
    public void save(UserGroupInfo userGroup, UserGroupUpdateData userGroupUpdateData, Object value) {
        // has no own field in database
        // save is not necessary
    }

    @Override
    public String convertFromString(String json) {
        return null;
    }

    @Override
    public void validate(final Object value) throws ClientMessageException {

    }

    /**
     * Holds a resource group's GUID, its display path joined with " \ ", and the sort key for the
     * tree map.
     */
    private class GroupInfo {
        private String displayName;
        private String path;
        private GUID guid;

        public GroupInfo(UserGroupInfo g) {
            displayName = "";
            path = "";
            getKeyPath(g);
            guid = g.getID();
        }

        /**
         * Walks up the parents and prepends each ancestor. Example: B under A gives display name
         * "A \ B" and path "A\<A id>\B\<B id>".
         */
        private void getKeyPath(UserGroupInfo g) {
            if (displayName.length() > 0) {
                displayName = " \\ " + displayName;
            }
            displayName = g.getDisplayName() + displayName;

            if (path.length() > 0) {
                path = "\\" + path;
            }
            path = g.getDisplayName() + "\\" + g.getID().toString() + path;
            GUID parentID = g.getParentID();
            // The walk stops at a group that is its own parent, at a null parent, or when the
            // parent GUID is not found.
            if (g.getID().equals(parentID)) {
                return;
            }
            if (parentID == null) { // no parent found
                return;
            } else {
                UserGroupManager ugman = UserGroupManager.getRecoveryEnabledInstance();
                UserGroupInfo parent = ugman.getGroup(parentID);
                if (parent == null) {
                    // parentID does not exist
                    return;
                } else {
                    getKeyPath(parent);
                }
            }
        }
    }

}
