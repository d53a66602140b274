/*
 * Stand-in for the host framework's UsersAndGroups: the standard user fields and their user
 * manager definitions, the predefined all-users group, and the lookup of field definitions.
 */
package com.inet.usersandgroups;

import java.util.List;

import com.inet.id.GUID;
import com.inet.permissions.Permission;
import com.inet.permissions.SystemPermissionManager;
import com.inet.plugin.DynamicExtensionManager;
import com.inet.search.SearchTag;
import com.inet.search.tokenizers.TextSearchTokenizer;
import com.inet.usersandgroups.api.BasicFieldValidation;
import com.inet.usersandgroups.api.UserField;
import com.inet.usersandgroups.api.groups.GroupType;
import com.inet.usersandgroups.api.ui.fields.user.StringUserFieldDefinition;
import com.inet.usersandgroups.api.ui.fields.user.UserFieldDefinition;

/**
 * The standard user fields and groups.
 */
public class UsersAndGroups {

    /** The email addresses, separated by ';'. */
    public static final UserField<String>          FIELD_EMAIL         = textField( "email", "Email", 1000 );

    /** The first name. */
    public static final UserField<String>          FIELD_FIRSTNAME     = textField( "firstname", "First name", 255 );

    /** The last name. */
    public static final UserField<String>          FIELD_LASTNAME      = textField( "lastname", "Last name", 255 );

    /** The telephone number. */
    public static final UserField<String>          FIELD_TELEPHONE     = textField( "telephone", "Telephone", 255 );

    /** A note about the user. */
    public static final UserField<String>          FIELD_NOTE          = textField( "note", "Note", 4000 );

    /** The lock note of a user; an account with one is locked and can not be deleted. */
    public static final UserField<String>          FIELD_USER_LOCKED   = textField( "userlocked", "Lock note", 4000 );

    /** The notification settings of a user, as JSON of a NotificationSettings. */
    public static final UserField<String>          FIELD_NOTIFICATIONSETTINGS = new UserField<String>( "notificationsettings", null ) {

        @Override
        public String getLabel() {
            return "Notification settings";
        }
    };

    /** The permission to manage users and groups. */
    public static final Permission                 PERMISSION_USERS_AND_GROUPS_MANAGER = SystemPermissionManager.add( "usersandgroupsmanager", "administration", null,
                                                                                                                      6500, false, UsersAndGroups.class );

    /** The definition of the last name in the user manager. */
    public static final StringUserFieldDefinition FIELD_DEF_LASTNAME  = new StringUserFieldDefinition( "user.masterdata", FIELD_LASTNAME, 20 );

    /** The definition of the first name in the user manager. */
    public static final StringUserFieldDefinition FIELD_DEF_FIRSTNAME = new StringUserFieldDefinition( "user.masterdata", FIELD_FIRSTNAME, 10 );

    /** The definition of the email addresses in the user manager. */
    public static final StringUserFieldDefinition FIELD_DEF_EMAIL     = new StringUserFieldDefinition( "user.masterdata", FIELD_EMAIL, 30 );

    /** The definition of the telephone number in the user manager. */
    public static final StringUserFieldDefinition FIELD_DEF_TELEPHONE = new StringUserFieldDefinition( "user.masterdata", FIELD_TELEPHONE, 40 );

    /** The type of the group that every user belongs to. */
    public static final GroupType                  GROUPTYPE_ALLUSERS  = new GroupType( "allusers" );

    /** The type of the groups of administrators: their members hold every permission. */
    public static final GroupType                  GROUPTYPE_ADMIN     = new GroupType( "admin" );

    /** The type of the groups that administrators define. */
    public static final GroupType                  GROUPTYPE_STANDARD  = new GroupType( "standard" );

    /** The type of the groups that an authentication source reports for its users. */
    public static final GroupType                  GROUPTYPE_AUTH      = new GroupType( "auth" );

    /** The id of the group that every user belongs to. */
    public static final GUID                       GROUPID_ALLUSERS    = GUID.generateFor( "usersandgroups.group.allusers" );

    /** The group that every user belongs to, by id. */
    public static final GUID                       GROUP_ALLUSERS      = GROUPID_ALLUSERS;

    private static UserField<String> textField( String key, String label, int maxLength ) {
        return new UserField<String>( new SearchTag( key, TextSearchTokenizer.DEFAULT, 500, () -> label ), null ) {

            @Override
            public String getLabel() {
                return label;
            }

            @Override
            public void validate( String value ) {
                super.validate( value );
                BasicFieldValidation.throwIfLengthExceedsLimit( value, maxLength );
            }
        };
    }

    /**
     * @return the user fields of the host
     */
    public static List<UserField<String>> getStandardFields() {
        return List.of( FIELD_EMAIL, FIELD_FIRSTNAME, FIELD_LASTNAME, FIELD_TELEPHONE, FIELD_NOTE, FIELD_USER_LOCKED, FIELD_NOTIFICATIONSETTINGS );
    }

    /**
     * @param key the key of a user field
     * @return the standard or registered user field with the key, null if none
     */
    public static UserField<?> findUserField( String key ) {
        for( UserField<?> field : getStandardFields() ) {
            if( field.getKey().equals( key ) ) {
                return field;
            }
        }
        for( UserField<?> field : DynamicExtensionManager.getInstance().get( UserField.class ) ) {
            if( field.getKey().equals( key ) ) {
                return field;
            }
        }
        return null;
    }

    /**
     * Finds the user manager definition of a field: a registered one first, then a standard one.
     * @param <T> the type of the field's value
     * @param fieldKey the key of the field
     * @return the definition, null if there is none
     */
    @SuppressWarnings( "unchecked" )
    public static <T> UserFieldDefinition<T> getUserFieldDefinitionByKey( String fieldKey ) {
        for( UserFieldDefinition<?> definition : DynamicExtensionManager.getInstance().get( UserFieldDefinition.class ) ) {
            if( definition.getFieldKey().equals( fieldKey ) ) {
                return (UserFieldDefinition<T>)definition;
            }
        }
        for( UserFieldDefinition<?> definition : List.of( FIELD_DEF_LASTNAME, FIELD_DEF_FIRSTNAME, FIELD_DEF_EMAIL, FIELD_DEF_TELEPHONE ) ) {
            if( definition.getFieldKey().equals( fieldKey ) ) {
                return (UserFieldDefinition<T>)definition;
            }
        }
        return null;
    }

    /** The id of the group of the administrators. */
    public static final GUID                       GROUPID_ADMIN       = GUID.generateFor( "usersandgroups.group.admin" );
}
