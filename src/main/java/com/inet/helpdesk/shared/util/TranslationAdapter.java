package com.inet.helpdesk.shared.util;

import java.util.Map;

import com.inet.helpdesk.usersandgroups.HDFieldLocator;
import com.inet.helpdesk.usersandgroups.HDUsersAndGroups;
import com.inet.usersandgroups.UsersAndGroups;
import com.inet.usersandgroups.api.UserField;

/**
 * Maps the ids of the labels of the old data model (the SetIDs of tblSettings) to the keys of the translations.
 */
public class TranslationAdapter
{
    /** The user fields by the SetID of their setting. */
    private static final Map<Integer, UserField<?>> USER_FIELDS = Map.ofEntries( Map.entry( 1, HDUsersAndGroups.FIELD_LOCATION_ID ),
                    Map.entry( 2, HDUsersAndGroups.FIELD_CUSTOM_1 ), Map.entry( 3, HDUsersAndGroups.FIELD_CUSTOM_2 ), Map.entry( 4, HDUsersAndGroups.FIELD_CUSTOM_3 ),
                    Map.entry( 5, HDUsersAndGroups.FIELD_CUSTOM_4 ), Map.entry( 6, HDUsersAndGroups.FIELD_CUSTOM_5 ), Map.entry( 7, HDUsersAndGroups.FIELD_CUSTOM_6 ),
                    Map.entry( 16, HDUsersAndGroups.FIELD_GROUP_ID ), Map.entry( 22, HDUsersAndGroups.FIELD_LUMP_SUM_1 ), Map.entry( 23, HDUsersAndGroups.FIELD_LUMP_SUM_2 ),
                    Map.entry( 24, HDUsersAndGroups.FIELD_LUMP_SUM_3 ), Map.entry( 43, HDUsersAndGroups.FIELD_ROOM ), Map.entry( 44, HDUsersAndGroups.FIELD_COMPUTER_NAME ),
                    Map.entry( 45, HDUsersAndGroups.FIELD_DEPARTMENT ), Map.entry( 46, HDUsersAndGroups.FIELD_COST_CENTRE ),
                    Map.entry( 200, (UserField<?>)UsersAndGroups.FIELD_EMAIL ), Map.entry( 201, (UserField<?>)UsersAndGroups.FIELD_FIRSTNAME ),
                    Map.entry( 202, (UserField<?>)UsersAndGroups.FIELD_LASTNAME ), Map.entry( 203, (UserField<?>)UsersAndGroups.FIELD_TELEPHONE ),
                    Map.entry( 204, HDUsersAndGroups.FIELD_LANGUAGE ) );

    private TranslationAdapter()
    {
    }

    /**
     * @param setID the SetID of a label
     * @return the translation key of the label: that of the user field for the SetID of a user field (for example
     *         "UF_room" for 43), else "_" followed by the SetID
     */
    public static String getTranslationKeyForOldSetID( int setID )
    {
        UserField<?> field = USER_FIELDS.get( Integer.valueOf( setID ) );
        return field != null ? HDFieldLocator.getTranslationKeyForNewField( field ) : "_" + setID;
    }
}
