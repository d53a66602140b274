package com.inet.helpdesk.usersandgroups;

import com.inet.config.ConfigValue;
import com.inet.helpdesk.config.HDConfigKeys;
import com.inet.helpdesk.core.permissions.HdPermissions;
import com.inet.helpdesk.core.ticketmanager.fields.action.ActionManager;
import com.inet.helpdesk.core.ticketmanager.fields.usergroup.UserGroupVOManager;
import com.inet.helpdesk.usersandgroups.groups.fields.ResourceFieldSettings;
import com.inet.helpdesk.usersandgroups.groups.fields.ResourceFieldWorkingHours;
import com.inet.helpdesk.usersandgroups.user.fields.FieldAllowedActions;
import com.inet.helpdesk.usersandgroups.user.fields.FieldClientDetails;
import com.inet.helpdesk.usersandgroups.user.fields.FieldComputerName;
import com.inet.helpdesk.usersandgroups.user.fields.FieldCostCentre;
import com.inet.helpdesk.usersandgroups.user.fields.FieldCustomUserField;
import com.inet.helpdesk.usersandgroups.user.fields.FieldDepartment;
import com.inet.helpdesk.usersandgroups.user.fields.FieldImportName;
import com.inet.helpdesk.usersandgroups.user.fields.FieldLanguage;
import com.inet.helpdesk.usersandgroups.user.fields.FieldLocationID;
import com.inet.helpdesk.usersandgroups.user.fields.FieldLumpSum;
import com.inet.helpdesk.usersandgroups.user.fields.FieldRoom;
import com.inet.helpdesk.usersandgroups.user.fields.FieldUserID;
import com.inet.helpdesk.usersandgroups.user.fields.HDUserField;
import com.inet.id.GUID;
import com.inet.permissions.Permission;
import com.inet.permissions.SystemPermissionChecker;
import com.inet.search.SearchDataType;
import com.inet.search.SearchTag;
import com.inet.search.command.SearchCommand;
import com.inet.search.command.SearchCondition;
import com.inet.usersandgroups.UsersAndGroups;
import com.inet.usersandgroups.api.BasicFieldValidation;
import com.inet.usersandgroups.api.UserField;
import com.inet.usersandgroups.api.UserGroupField;
import com.inet.usersandgroups.api.FieldAndGroupTypeAssociation;
import com.inet.usersandgroups.api.groups.GroupType;
import com.inet.usersandgroups.api.groups.GroupTypeDef;
import com.inet.usersandgroups.api.groups.PredefinedUserGroup;
import com.inet.usersandgroups.api.groups.UserGroupInfo;
import com.inet.usersandgroups.api.groups.UserGroupManager;
import com.inet.usersandgroups.api.ui.fields.user.UF_Visibility;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import javax.annotation.Nullable;

/**
 * The user fields, group types and group fields of the HelpDesk, and the questions about users
 * and resources that the ticket model asks. Resources are user groups of the type {@link #RESOURCE}.
 * A user has write access in a resource he is a member of, and read access in a resource if he is
 * a member of it or of one of its sub resources, or if the resource has no members of its own and
 * he is a member of its parent.
 */
public class HDUsersAndGroups
{
    /** The numeric user id of the old data model. */
    public static final FieldUserID              FIELD_USER_ID         = new FieldUserID();

    /** The location. */
    public static final FieldLocationID          FIELD_LOCATION_ID     = new FieldLocationID();

    /** The language. */
    public static final FieldLanguage            FIELD_LANGUAGE        = new FieldLanguage();

    /** The actions a user may apply. */
    public static final FieldAllowedActions      FIELD_ALLOWED_ACTIONS = new FieldAllowedActions();

    /** The first custom user field. */
    public static final FieldCustomUserField     FIELD_CUSTOM_1        = FieldCustomUserField.createFirst();

    /** The second custom user field. */
    public static final FieldCustomUserField     FIELD_CUSTOM_2        = FieldCustomUserField.createSecond();

    /** The third custom user field. */
    public static final FieldCustomUserField     FIELD_CUSTOM_3        = FieldCustomUserField.createThird();

    /** The fourth custom user field. */
    public static final FieldCustomUserField     FIELD_CUSTOM_4        = FieldCustomUserField.createFourth();

    /** The fifth custom user field. */
    public static final FieldCustomUserField     FIELD_CUSTOM_5        = FieldCustomUserField.createFifth();

    /** The sixth custom user field, a longer text. */
    public static final FieldCustomUserField     FIELD_CUSTOM_6        = FieldCustomUserField.createSixth();

    /** The first lump sum. */
    public static final FieldLumpSum             FIELD_LUMP_SUM_1      = FieldLumpSum.createFirst();

    /** The second lump sum. */
    public static final FieldLumpSum             FIELD_LUMP_SUM_2      = FieldLumpSum.createSecond();

    /** The third lump sum. */
    public static final FieldLumpSum             FIELD_LUMP_SUM_3      = FieldLumpSum.createThird();

    /** The room. */
    public static final FieldRoom                FIELD_ROOM            = new FieldRoom();

    /** The department. */
    public static final FieldDepartment          FIELD_DEPARTMENT      = new FieldDepartment();

    /** The cost centre. */
    public static final FieldCostCentre          FIELD_COST_CENTRE     = new FieldCostCentre();

    /** The computer name. */
    public static final FieldComputerName        FIELD_COMPUTER_NAME   = new FieldComputerName();

    /** The name of the import that created the user. */
    public static final FieldImportName          FIELD_IMPORT_NAME     = new FieldImportName();

    /** Details about the client of the user. */
    public static final FieldClientDetails       FIELD_CLIENT_DETAILS  = new FieldClientDetails();

    /** The id of the group of users (see {@link UserGroupVOManager}). */
    public static final UserField<Integer>       FIELD_GROUP_ID        = new HDUserField<Integer>( new SearchTag( "groupid", SearchDataType.IntegerMap, false, 800,
                                                                                                                  () -> HDFieldDisplayNameProvider.getStaticDisplayNameForUserField( "groupid" ) ) {

                                                                           @Override
                                                                           public Map<Integer, String> getMapData()
                                                                           {
                                                                               return UserGroupVOManager.getInstance().getAllAttributeDisplayNames( false );
                                                                           }
                                                                       }, null ) {

                                                                           @Override
                                                                           public void validate( Integer value )
                                                                           {
                                                                               super.validate( value );
                                                                               if( value != null )
                                                                               {
                                                                                   BasicFieldValidation.throwIfNegative( value.intValue() );
                                                                               }
                                                                           }
                                                                       };

    /** The type of the user groups that are resources. */
    public static final GroupType                RESOURCE              = new GroupType( "resource" );

    /** The numeric id of a resource. */
    public static final UserGroupField<Integer>  RES_FIELD_ID          = new ResourceField<>( "resid", null );

    /** The settings of a resource, bit flags (see {@link ResourceFieldSettings}). */
    public static final UserGroupField<Integer>  RES_FIELD_SETTINGS    = new ResourceFieldSettings();

    /** The hourly rate of a resource. */
    public static final UserGroupField<Double>   RES_FIELD_HOURLY_RATE = new ResourceField<>( "reshourlyrate", Double.valueOf( 0 ) );

    /** The numeric id of the resource tickets of a resource escalate to, 0 for none. */
    public static final UserGroupField<Integer>  RES_FIELD_ESC_RES_ID  = new ResourceField<>( "resescalationid", Integer.valueOf( 0 ) );

    /** The mail address of a resource. */
    public static final UserGroupField<String>   RES_FIELD_EMAIL       = new ResourceField<>( "resemail", null );

    /** The working hours of a resource. */
    public static final ResourceFieldWorkingHours RES_FIELD_WORKING_HOURS = new ResourceFieldWorkingHours();

    /** The numeric id of the parent resource, 0 for none. */
    public static final UserGroupField<Integer>  RES_FIELD_PARENT_ID   = new ResourceField<>( "resparentid", Integer.valueOf( 0 ) );

    /** The notification settings of a resource. */
    public static final UserGroupField<Integer>  RES_FIELD_NOTIF_SETTINGS = new ResourceField<>( "resnotification", Integer.valueOf( 0 ) );

    /** The actions the members of a group may apply, in addition to their own. */
    public static final UserGroupField<Set<Integer>> GROUP_FIELD_ALLOWED_ACTIONS = new UserGroupField<Set<Integer>>( "groupallowedactions",
                                                                                                                  Collections.emptySet() ) {

                                                                           @Override
                                                                           public String getLabel()
                                                                           {
                                                                               return HDFieldDisplayNameProvider.getStaticDisplayNameForUserField( getKey() );
                                                                           }

                                                                           @Override
                                                                           public void validate( Set<Integer> value )
                                                                           {
                                                                               super.validate( value );
                                                                               BasicFieldValidation.throwIfNull( value );
                                                                           }

                                                                           @Override
                                                                           public Set<Integer> copyValue( Set<Integer> value )
                                                                           {
                                                                               return value == null ? null : new HashSet<>( value );
                                                                           }
                                                                       };

    /** The type of the predefined group whose permissions and actions every supporter has. */
    public static final GroupType                GROUPTYPE_SUPPORTERS  = new GroupType( "supporters" );

    /** The type of the predefined group whose permissions and actions every end user has. */
    public static final GroupType                GROUPTYPE_ENDUSER     = new GroupType( "endusers" );

    /** The id of the predefined group of the supporters. */
    public static final GUID                     GROUPID_SUPPORTERS    = GUID.generateFor( "helpdesk.group.supporters" );

    /** The id of the predefined group of the end users. */
    public static final GUID                     GROUPID_ENDUSERS      = GUID.generateFor( "helpdesk.group.endusers" );

    /** Resources form trees of at most this many levels. */
    public static final GroupTypeDef             GROUPTYPEDEF_RESOURCE = new GroupTypeDef( RESOURCE, 10, false );

    /** A user field of this visibility is shown to supporters and to the user managers. */
    public static final UF_Visibility            VISIBILITY_FOR_SUPPORTER = new UF_Visibility( "visibleforsupporter" ) {

                                                                           @Override
                                                                           public boolean isVisibleForCurrentUser()
                                                                           {
                                                                               return SystemPermissionChecker.checkAccess( UsersAndGroups.PERMISSION_USERS_AND_GROUPS_MANAGER )
                                                                                   || isSupporter( UserManager.getInstance().getCurrentUserAccount() );
                                                                           }
                                                                       };

    /** 1 if the locations are clients whose users only see and choose their own location. */
    public static final ConfigValue<Integer>     CONFIG_MANDANTEN      = new ConfigValue<>( HDConfigKeys.MANDANTEN );

    private static final String                  ICON_DELETED          = "deleted";

    private static final String                  ICON_WRITE            = "write";

    private static final String                  ICON_READ             = "read";

    private static final String                  ICON_BLOCKED          = "blocked";

    /**
     * A field of a resource, labelled from the bundle of the user fields.
     *
     * @param <T> the type of the value
     */
    private static class ResourceField<T> extends UserGroupField<T>
    {
        ResourceField( String key, T defaultValue )
        {
            super( key, defaultValue );
        }

        @Override
        public String getLabel()
        {
            return HDFieldDisplayNameProvider.getStaticDisplayNameForUserField( getKey() );
        }
    }

    /**
     * @return the user fields of the HelpDesk, to be registered
     */
    public static List<UserField<?>> getUserFieldsForRegistration()
    {
        return new ArrayList<>( Arrays.asList( FIELD_USER_ID, FIELD_LOCATION_ID, FIELD_LANGUAGE, FIELD_ALLOWED_ACTIONS, FIELD_CUSTOM_1, FIELD_CUSTOM_2,
                                               FIELD_CUSTOM_3, FIELD_CUSTOM_4, FIELD_CUSTOM_5, FIELD_CUSTOM_6, FIELD_LUMP_SUM_1, FIELD_LUMP_SUM_2,
                                               FIELD_LUMP_SUM_3, FIELD_ROOM, FIELD_DEPARTMENT, FIELD_COST_CENTRE, FIELD_COMPUTER_NAME, FIELD_IMPORT_NAME,
                                               FIELD_CLIENT_DETAILS, FIELD_GROUP_ID ) );
    }

    /**
     * @return the fields of the resources, to be registered
     */
    public static List<UserGroupField<?>> getGroupFieldsForRegistration()
    {
        return new ArrayList<>( Arrays.asList( RES_FIELD_ID, RES_FIELD_SETTINGS, RES_FIELD_HOURLY_RATE, RES_FIELD_ESC_RES_ID, RES_FIELD_EMAIL,
                                               RES_FIELD_WORKING_HOURS, RES_FIELD_PARENT_ID, RES_FIELD_NOTIF_SETTINGS ) );
    }

    /**
     * @return the group fields of each HelpDesk group type, to be registered
     */
    public static List<FieldAndGroupTypeAssociation> getFieldAndGroupTypeAssociationsForRegistration()
    {
        Set<String> resourceFields = new HashSet<>();
        for( UserGroupField<?> field : getGroupFieldsForRegistration() )
        {
            resourceFields.add( field.getKey() );
        }
        resourceFields.add( GROUP_FIELD_ALLOWED_ACTIONS.getKey() );
        Set<String> allowedActions = Collections.singleton( GROUP_FIELD_ALLOWED_ACTIONS.getKey() );
        return new ArrayList<>( Arrays.asList( new FieldAndGroupTypeAssociation( RESOURCE, resourceFields ),
                                               new FieldAndGroupTypeAssociation( GROUPTYPE_SUPPORTERS, allowedActions ),
                                               new FieldAndGroupTypeAssociation( GROUPTYPE_ENDUSER, allowedActions ),
                                               new FieldAndGroupTypeAssociation( UsersAndGroups.GROUPTYPE_ALLUSERS, allowedActions ),
                                               new FieldAndGroupTypeAssociation( UsersAndGroups.GROUPTYPE_STANDARD, allowedActions ),
                                               new FieldAndGroupTypeAssociation( UsersAndGroups.GROUPTYPE_AUTH, allowedActions ) ) );
    }

    /**
     * @return the definitions of the HelpDesk group types, to be registered
     */
    public static List<GroupTypeDef> getGroupTypeDefinitionsForRegistration()
    {
        return new ArrayList<>( Arrays.asList( GROUPTYPEDEF_RESOURCE, new GroupTypeDef( GROUPTYPE_SUPPORTERS, 1, true ),
                                               new GroupTypeDef( GROUPTYPE_ENDUSER, 1, true ) ) );
    }

    /**
     * @return the groups of the supporters and of the end users, to be registered
     */
    public static List<PredefinedUserGroup> getPredefinedUserGroupsForRegistration()
    {
        return new ArrayList<>( Arrays.asList( new PredefinedUserGroup( GROUPID_SUPPORTERS, GROUPTYPE_SUPPORTERS, "Supporters" ),
                                               new PredefinedUserGroup( GROUPID_ENDUSERS, GROUPTYPE_ENDUSER, "End users" ) ) );
    }

    /**
     * @param account the account, may be null
     * @return the numeric user id; {@link Integer#MAX_VALUE} for the privileged account, -1 if there is no account or
     *         it has no id
     */
    public static Integer getUserID( @Nullable UserAccount account )
    {
        if( account == null )
        {
            return -1;
        }
        if( isPrivilegedUser( account.getID() ) )
        {
            return FIELD_USER_ID.getValueForPrivilegedUser();
        }
        Integer id = account.getValue( FIELD_USER_ID );
        return id == null ? -1 : id;
    }

    /**
     * @param accountID the id of an account
     * @return the numeric user id, -1 if the account is unknown or has none
     */
    public static Integer getUserID( @Nullable GUID accountID )
    {
        if( isPrivilegedUser( accountID ) )
        {
            return FIELD_USER_ID.getValueForPrivilegedUser();
        }
        return getUserID( UserManager.getInstance().getUserAccount( accountID ) );
    }

    /**
     * @param userID the numeric user id
     * @return the account with the id, null if there is none
     */
    @Nullable
    public static UserAccount getUserAccount( int userID )
    {
        if( userID == FIELD_USER_ID.getValueForPrivilegedUser().intValue() )
        {
            return UserManager.getInstance().getUserAccount( UserManager.PRIVILEGED_ACCOUNT_ID );
        }
        Set<GUID> ids = UserManager.getInstance().getSearchEngine()
                                   .simpleSearch( new SearchCommand( FIELD_USER_ID.getKey(), SearchCondition.SearchTermOperator.Equals, Integer.valueOf( userID ) ) );
        return ids.isEmpty() ? null : UserManager.getInstance().getUserAccount( ids.iterator().next() );
    }

    /**
     * @param accountID the id of an account, may be null
     * @return whether it is the privileged account
     */
    public static boolean isPrivilegedUser( @Nullable GUID accountID )
    {
        return UserManager.PRIVILEGED_ACCOUNT_ID.equals( accountID );
    }

    /**
     * @param account the account, may be null
     * @return whether the user holds the dispatcher permission
     */
    public static boolean isDispatcher( @Nullable UserAccount account )
    {
        return SystemPermissionChecker.hasAnyPermission( account, new Permission[] { HdPermissions.DISPATCHER } );
    }

    /**
     * @param account the account, may be null
     * @return whether the user is a member of an active resource
     */
    public static boolean isResourceMember( @Nullable UserAccount account )
    {
        if( account == null )
        {
            return false;
        }
        for( UserGroupInfo group : UserGroupManager.getInstance().getGroupsForUser( account.getID() ) )
        {
            if( group.getType() == RESOURCE )
            {
                return true;
            }
        }
        return false;
    }

    /**
     * A supporter works on tickets: the privileged account, a dispatcher or a member of a resource.
     *
     * @param account the account, may be null
     * @return whether the user is a supporter; false for null
     */
    public static boolean isSupporter( @Nullable UserAccount account )
    {
        return account != null && ( isPrivilegedUser( account.getID() ) || isDispatcher( account ) || isResourceMember( account ) );
    }

    /**
     * @param resourceID the numeric id of a resource
     * @return the group of the resource, also a deactivated one; null if there is none
     */
    @Nullable
    public static UserGroupInfo getResource( int resourceID )
    {
        for( UserGroupInfo group : UserGroupManager.getInstance().getGroupsIncludingDeactivated( RESOURCE ) )
        {
            Integer id = group.getValue( RES_FIELD_ID );
            if( id != null && id.intValue() == resourceID )
            {
                return group;
            }
        }
        return null;
    }

    /**
     * @param groupID the id of a group, may be null
     * @return the numeric id of the resource the group is, null if it is none
     */
    @Nullable
    public static Integer getResourceId( @Nullable GUID groupID )
    {
        UserGroupInfo group = UserGroupManager.getInstance().getGroup( groupID );
        return group == null || group.getType() != RESOURCE ? null : group.getValue( RES_FIELD_ID );
    }

    /**
     * The actions a user may apply: his own and those of the groups he is a member of (through the
     * predefined group of the supporters or of the end users as well); a member of an administrators
     * group may apply every action.
     *
     * @param account the user, may be null
     * @return the ids of the actions, empty for null
     */
    public static Set<Integer> getEffectiveAllowedActionsForUser( @Nullable UserAccount account )
    {
        Set<Integer> actions = new HashSet<>();
        if( account == null )
        {
            return actions;
        }
        actions.addAll( account.getValue( FIELD_ALLOWED_ACTIONS ) );
        UserGroupManager manager = UserGroupManager.getInstance();
        Set<UserGroupInfo> groups = new HashSet<>( manager.getGroupsForUser( account.getID() ) );
        UserGroupInfo predefined = manager.getGroup( isSupporter( account ) ? GROUPID_SUPPORTERS : GROUPID_ENDUSERS );
        if( predefined != null )
        {
            groups.add( predefined );
        }
        for( UserGroupInfo group : groups )
        {
            if( group.getType() == UsersAndGroups.GROUPTYPE_ADMIN )
            {
                ActionManager.getInstance().getAll( true ).forEach( action -> actions.add( Integer.valueOf( action.getId() ) ) );
            }
            else
            {
                actions.addAll( group.getValue( GROUP_FIELD_ALLOWED_ACTIONS ) );
            }
        }
        return actions;
    }

    /**
     * @param resourceID the numeric id of a resource, may be null
     * @return the id of the group of the resource, null if there is none
     */
    @Nullable
    public static GUID getResourceGroupUUID( @Nullable Integer resourceID )
    {
        UserGroupInfo group = resourceID == null ? null : getResource( resourceID.intValue() );
        return group == null ? null : group.getID();
    }

    /**
     * The key of the icon of a resource for the current user: "deleted" for a missing or deactivated
     * resource, "write" with the permission to write all resources or write access in it, "read"
     * with read access in it, else "blocked".
     *
     * @param group the group of the resource, may be null
     * @return the key of the icon
     */
    public static String getResourceIconKey( @Nullable UserGroupInfo group )
    {
        if( group == null || !group.isActive() )
        {
            return ICON_DELETED;
        }
        GUID current = UserManager.getInstance().getCurrentUserAccountID();
        if( SystemPermissionChecker.checkAccess( HdPermissions.TICKET_RESOURCES_READ_WRITE ) || hasWritePermissionInResource( current, group ) )
        {
            return ICON_WRITE;
        }
        if( hasReadPermissionInResource( current, group ) )
        {
            return ICON_READ;
        }
        return ICON_BLOCKED;
    }

    /**
     * @param accountID the user, may be null
     * @param resource the group of the resource
     * @return whether the user is a member of the resource
     */
    public static boolean hasWritePermissionInResource( @Nullable GUID accountID, UserGroupInfo resource )
    {
        return accountID != null && resource.getMemberIDs().contains( accountID );
    }

    /**
     * @param accountID the user, may be null
     * @param resource the group of the resource
     * @return whether the user is a member of the resource or of one of its sub resources, or the
     *         resource has no members and the user is a member of its parent
     */
    public static boolean hasReadPermissionInResource( @Nullable GUID accountID, UserGroupInfo resource )
    {
        if( accountID == null )
        {
            return false;
        }
        if( hasWritePermissionInResource( accountID, resource ) )
        {
            return true;
        }
        UserGroupManager manager = UserGroupManager.getInstance();
        for( UserGroupInfo group : manager.getGroupsIncludingDeactivated( RESOURCE ) )
        {
            if( resource.getID().equals( group.getParentID() ) && group.getMemberIDs().contains( accountID ) )
            {
                return true;
            }
        }
        if( !resource.hasMembers() && resource.getParentID() != null )
        {
            UserGroupInfo parent = manager.getGroup( resource.getParentID() );
            return parent != null && Objects.equals( parent.getType(), RESOURCE ) && parent.getMemberIDs().contains( accountID );
        }
        return false;
    }

    /**
     * @param accountID the user, may be null
     * @param resource the group of the resource
     * @return whether the user has read or write access in the resource
     */
    public static boolean hasAccessInResource( @Nullable GUID accountID, UserGroupInfo resource )
    {
        return hasReadPermissionInResource( accountID, resource );
    }
}
