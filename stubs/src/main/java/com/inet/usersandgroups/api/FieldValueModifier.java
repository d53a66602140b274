/*
 * Stand-in for the host framework's FieldValueModifier: changes the values of the fields of a user
 * or group before the user manager sends them to the client, for example to disable one.
 */
package com.inet.usersandgroups.api;

import java.util.Map;

import com.inet.usersandgroups.api.groups.UserGroupInfo;
import com.inet.usersandgroups.api.ui.fields.values.FieldValue;
import com.inet.usersandgroups.api.user.UserAccount;

/**
 * Changes field values shown in the user manager.
 */
public interface FieldValueModifier {

    /**
     * @param userAccount the account shown, null for a new one
     * @param fieldValues the values by field key, to change in place
     */
    @SuppressWarnings( "rawtypes" )
    void modifyUserFieldValues( UserAccount userAccount, Map<String, FieldValue> fieldValues );

    /**
     * @param group the group shown
     * @param fieldValues the values by field key, to change in place
     */
    @SuppressWarnings( "rawtypes" )
    void modifyGroupFieldValues( UserGroupInfo group, Map<String, FieldValue> fieldValues );
}
