package com.inet.helpdesk.usersandgroups;

import com.inet.permissions.SystemPermissionChecker;
import com.inet.usersandgroups.UsersAndGroups;
import com.inet.usersandgroups.api.FieldValueModifier;
import com.inet.usersandgroups.api.groups.UserGroupInfo;
import com.inet.usersandgroups.api.ui.fields.user.UserFieldDefinition;
import com.inet.usersandgroups.api.ui.fields.values.FieldValue;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserManager;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * Disables the fields of his own account that a user who does not manage users may not change: the
 * fields that decide what he may see and do (location, user group, allowed actions, lump sums, the
 * import) and every field whose definition is not editable for him.
 */
public class DisableMyUserFieldsModifier implements FieldValueModifier
{
    private static final List<String> RESTRICTED_FIELDS = Arrays.asList( HDUsersAndGroups.FIELD_LOCATION_ID.getKey(), HDUsersAndGroups.FIELD_GROUP_ID.getKey(),
                                                                         HDUsersAndGroups.FIELD_ALLOWED_ACTIONS.getKey(), HDUsersAndGroups.FIELD_IMPORT_NAME.getKey(),
                                                                         HDUsersAndGroups.FIELD_LUMP_SUM_1.getKey(), HDUsersAndGroups.FIELD_LUMP_SUM_2.getKey(),
                                                                         HDUsersAndGroups.FIELD_LUMP_SUM_3.getKey() );

    @Override
    @SuppressWarnings( "rawtypes" )
    public void modifyUserFieldValues( UserAccount userAccount, Map<String, FieldValue> fieldValues )
    {
        if( userAccount == null || !userAccount.getID().equals( UserManager.getInstance().getCurrentUserAccountID() )
            || SystemPermissionChecker.checkAccess( UsersAndGroups.PERMISSION_USERS_AND_GROUPS_MANAGER ) )
        {
            return;
        }
        for( Map.Entry<String, FieldValue> entry : fieldValues.entrySet() )
        {
            UserFieldDefinition<Object> definition = UsersAndGroups.getUserFieldDefinitionByKey( entry.getKey() );
            if( RESTRICTED_FIELDS.contains( entry.getKey() ) || ( definition != null && !definition.isEnabled() ) )
            {
                entry.getValue().setEnabled( false );
            }
        }
    }

    @Override
    @SuppressWarnings( "rawtypes" )
    public void modifyGroupFieldValues( UserGroupInfo group, Map<String, FieldValue> fieldValues )
    {
        // groups are not the own account of anybody
    }
}
