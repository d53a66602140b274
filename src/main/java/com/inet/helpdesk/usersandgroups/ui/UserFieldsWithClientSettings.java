package com.inet.helpdesk.usersandgroups.ui;

import com.inet.helpdesk.usersandgroups.HDFieldDisplayNameProvider;
import com.inet.usersandgroups.UsersAndGroups;
import com.inet.usersandgroups.api.UserField;
import com.inet.usersandgroups.api.UserGroupField;
import com.inet.usersandgroups.api.groups.UserGroupInfo;
import com.inet.usersandgroups.api.groups.UserGroupManager;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The user fields that hold settings of the clients of a user, for example the columns of his ticket
 * list. Each part of the client registers an extension that names its fields. The defaults of these
 * settings are kept in the group field {@link #USER_FIELDS_WITH_CLIENT_SETTINGS} of the group of all
 * users, as the values by field key.
 */
public abstract class UserFieldsWithClientSettings
{
    /** The defaults of the client settings, the values by field key. */
    public static final UserGroupField<Map<String, String>> USER_FIELDS_WITH_CLIENT_SETTINGS = new UserGroupField<Map<String, String>>( "userfieldswithclientsettings",
                                                                                                                                          new HashMap<>() ) {

        @Override
        public String getLabel()
        {
            return HDFieldDisplayNameProvider.MSG.getMsg( "field.userfieldswithclientsettings" );
        }

        @Override
        public Map<String, String> copyValue( Map<String, String> value )
        {
            return value == null ? null : new HashMap<>( value );
        }
    };

    /**
     * @return the user fields that hold client settings
     */
    public abstract List<UserField<String>> getUserFields();

    /**
     * @param field a user field with client settings
     * @return its default for users without a value of their own, null for none
     */
    public static String getDefaultValue( UserField<String> field )
    {
        UserGroupInfo allUsers = UserGroupManager.getInstance().getGroup( UsersAndGroups.GROUPID_ALLUSERS );
        return allUsers == null ? null : allUsers.getValue( USER_FIELDS_WITH_CLIENT_SETTINGS ).get( field.getKey() );
    }
}
