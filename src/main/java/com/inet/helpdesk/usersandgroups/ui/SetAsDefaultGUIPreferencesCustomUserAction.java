/*
 * Makes a user's client settings the defaults of all users, kept in a field of the all-users
 * group. Only user managers are offered it, and only for an existing account. Execute starts from
 * the stored defaults, overlays the account's value for each field named by every registered
 * UserFieldsWithClientSettings extension, and writes the whole map back in one group update.
 */
package com.inet.helpdesk.usersandgroups.ui;

import com.inet.helpdesk.usersandgroups.HDFieldDisplayNameProvider;
import com.inet.permissions.SystemPermissionChecker;
import com.inet.plugin.ServerPluginManager;
import com.inet.usersandgroups.UsersAndGroups;
import com.inet.usersandgroups.api.UserField;
import com.inet.usersandgroups.api.groups.MutableUserGroupData;
import com.inet.usersandgroups.api.groups.UserGroupInfo;
import com.inet.usersandgroups.api.groups.UserGroupManager;
import com.inet.usersandgroups.api.ui.CustomUserAction;
import com.inet.usersandgroups.api.user.UserAccount;

import java.util.HashMap;
import java.util.Map;

/**
 * Makes the client settings of a user (the values of the {@link UserFieldsWithClientSettings}) the
 * defaults of all users. Offered to the user managers.
 */
public class SetAsDefaultGUIPreferencesCustomUserAction implements CustomUserAction
{
    @Override
    public String getKey()
    {
        return "setasdefaultguipreferences";
    }

    @Override
    public String getDisplayName()
    {
        return HDFieldDisplayNameProvider.MSG.getMsg( "usersandgroupsmanager.action.setasdefaultguipreferences" );
    }

    @Override
    public boolean isAvailable( UserAccount account )
    {
        // A null account is never offered the action.
        return account != null && SystemPermissionChecker.checkAccess( UsersAndGroups.PERMISSION_USERS_AND_GROUPS_MANAGER );
    }

    @Override
    public void execute( UserAccount account )
    {
        UserGroupManager manager = UserGroupManager.getInstance();
        UserGroupInfo allUsers = manager.getGroup( UsersAndGroups.GROUPID_ALLUSERS );
        // Working on a copy keeps the defaults of fields that no registered extension names.
        Map<String, String> defaults = new HashMap<>( allUsers.getValue( UserFieldsWithClientSettings.USER_FIELDS_WITH_CLIENT_SETTINGS ) );
        for( UserFieldsWithClientSettings extension : ServerPluginManager.getInstance().get( UserFieldsWithClientSettings.class ) )
        {
            for( UserField<String> field : extension.getUserFields() )
            {
                String value = account.getValue( field );
                // An empty value removes the default, so getDefaultValue then returns null for
                // that field; for example stored {a:1, b:2} with a=5 and b unset gives {a:5}.
                if( value == null )
                {
                    defaults.remove( field.getKey() );
                }
                else
                {
                    // The key is the field key, the same one getDefaultValue looks up.
                    defaults.put( field.getKey(), value );
                }
            }
        }
        // The whole map becomes the new value, so keys removed above disappear from the stored
        // defaults.
        MutableUserGroupData data = new MutableUserGroupData();
        data.put( UserFieldsWithClientSettings.USER_FIELDS_WITH_CLIENT_SETTINGS, defaults );
        manager.updateGroupData( allUsers.getID(), data );
    }
}
