/*
 * Backs the master-data location select field of a user account with location ids as values. When
 * CONFIG_MANDANTEN is 1 and the current user fails the users-and-groups manager and dispatcher
 * permission check, the field is pinned to that user's own location. The option list then holds
 * only that location and the field is disabled. The same fallback, from stored value to field
 * default to 0, is used for the shown value and for the restricted list.
 */
package com.inet.helpdesk.usersandgroups.ui.fields.user;

import com.inet.field.FieldUtils;
import com.inet.field.SelectOption;
import com.inet.field.SelectOptionResult;
import com.inet.helpdesk.core.permissions.HdPermissions;
import com.inet.helpdesk.data.TableOptionsIntermediateWriter;
import com.inet.helpdesk.shared.communication.LocationDataAccess;
import com.inet.helpdesk.usersandgroups.HDUsersAndGroups;
import com.inet.lib.json.Json;
import com.inet.lib.util.StringFunctions;
import com.inet.permissions.SystemPermissionChecker;
import com.inet.plugin.ServerPluginManager;
import com.inet.usersandgroups.UsersAndGroups;
import com.inet.usersandgroups.api.ui.fields.SelectFieldValue;
import com.inet.usersandgroups.api.ui.fields.user.SelectUserFieldDefinition;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserManager;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Definition of location (data field)
 *
 */
public class LocationUserFieldDefinition extends SelectUserFieldDefinition<Integer> implements HDUserFieldDefinition {

    /**
     * @param priority the priority of the field define the ordering within the panel
     */
    public LocationUserFieldDefinition(final int priority) {
        super("user.masterdata", HDUsersAndGroups.FIELD_LOCATION_ID, priority);
    }

    @Override
    public SelectOption getValue(final UserAccount userAccount) {
        Integer value = null;
        if (userAccount != null) {
            value = userAccount.getValue(HDUsersAndGroups.FIELD_LOCATION_ID);
        }
        // In this restricted case the shown value comes from the logged-in user, not from the
        // account being displayed.
        if (HDUsersAndGroups.CONFIG_MANDANTEN.get() == 1
            && !SystemPermissionChecker
                .checkAccess(UsersAndGroups.PERMISSION_USERS_AND_GROUPS_MANAGER, HdPermissions.DISPATCHER)) {
            // check for the user rights
            UserAccount currentUserAccount = UserManager.getInstance().getCurrentUserAccount();
            if (currentUserAccount != null) {
                value = currentUserAccount.getValue(HDUsersAndGroups.FIELD_LOCATION_ID);
            }

        }
        // Fallback order: the stored value, then the field default, then 0, so value.toString()
        // below cannot fail.
        if (value == null) {
            //if null, use default value of field
            value = HDUsersAndGroups.FIELD_LOCATION_ID.getDefaultValue();
        }
        if (value == null) {
            value = 0;
        }
        // The label comes from the search tag's map; an id missing from that map gives a null
        // label.
        Map<Integer, String> locations = HDUsersAndGroups.FIELD_LOCATION_ID.getSearchTag().getMapData();
        return new SelectOption(value.toString(), locations.get(value));
    }

    @Override
    public SelectOptionResult getOptions(final UserAccount userAccount, final String searchTerm, final int currentSize, final int chunkSize) {
        // Get the display names of all locations
        LocationDataAccess locationDataAccess = ServerPluginManager.getInstance().getSingleInstance(LocationDataAccess.class);
        Map<Integer, String> locations;
        try {
            // If the location names cannot be read, the IOException is swallowed and the empty map
            // yields no options.
            locations = locationDataAccess.getAllDisplayNames(true);
        } catch (IOException e) {
            locations = new HashMap<>();
        }
        if (HDUsersAndGroups.CONFIG_MANDANTEN.get() == 1
            && !SystemPermissionChecker
                .checkAccess(UsersAndGroups.PERMISSION_USERS_AND_GROUPS_MANAGER, HdPermissions.DISPATCHER)) {

            UserAccount currentUserAccount = UserManager.getInstance().getCurrentUserAccount();
            // check for the user rights
            if (currentUserAccount == null) {
                // With no current user in the restricted case, the list is empty.
                locations.clear();
            } else {
                Integer userLocation = currentUserAccount.getValue(HDUsersAndGroups.FIELD_LOCATION_ID);
                if (userLocation == null) {
                    //if null, use default value of field
                    userLocation = HDUsersAndGroups.FIELD_LOCATION_ID.getDefaultValue();
                }
                if (userLocation == null) {
                    userLocation = 0;
                }
                // remove all entries other than the user location
                Integer fUserLocation = userLocation;
                // Only the entry equal to the user's location is kept; if that id is not a known
                // location, nothing is left.
                locations.keySet().removeIf(key -> !fUserLocation.equals(key));
            }

        }
        // FieldUtils applies the search term and the currentSize/chunkSize paging to the remaining
        // map.
        return FieldUtils.getOptions(searchTerm, currentSize, chunkSize, locations);
    }

    @Override
    public Integer convertFromString(final String json) {
        // The input is a JSON SelectOption. An empty string, a non-numeric value or a null value
        // all return 0, since Integer.valueOf throws NumberFormatException on these.
        if (!StringFunctions.isEmpty(json)) {
            SelectOption fromJson = new Json().fromJson(json, SelectOption.class);
            try {
                return Integer.valueOf(fromJson.getValue());
            } catch (NumberFormatException e) {
                // we have an invalid input ignore that
            }
        }
        return 0;
    }

    @Override
    public boolean isAvailable(final UserAccount userAccount) {
        return super.isAvailable(userAccount);
    }

    @Override
    public SelectFieldValue getFieldValue(final UserAccount userAccount) {
        SelectFieldValue result = super.getFieldValue(userAccount);
        boolean enabled = isEnabled();
        if (HDUsersAndGroups.CONFIG_MANDANTEN.get() == 1
            && !SystemPermissionChecker
                .checkAccess(UsersAndGroups.PERMISSION_USERS_AND_GROUPS_MANAGER, HdPermissions.DISPATCHER)) {
            // The enabled flag from isEnabled is overridden to false in the restricted case, so
            // the pinned location cannot be edited.
            enabled = false;
        }
        result.setEnabled(enabled);
        return result;
    }

    @Override
    public boolean isBatchEditable() {
        return true;
    }

    @Override
    public void setDefaultValue(String value) {
        super.setDefaultValue(value);
        // After the new default is stored, it is also sent to the user-location table option, with
        // 0 used when there is no default.
        TableOptionsIntermediateWriter.of(TableOptionsIntermediateWriter.Option.USER_LOCATION)
                                      .updateField(getDefaultValue() == null ? 0 : getDefaultValue());
    }
}
