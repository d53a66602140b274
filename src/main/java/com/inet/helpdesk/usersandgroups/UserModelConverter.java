/*
 * Builds a helpdesk User data record from a UserAccount by copying account values into Field-keyed
 * entries. The public entry points default to non-system mode and all lead into the private
 * three-argument convertUserAccount. That method sets ID, login name, display name, import name,
 * last-modified time and deleted flag directly, and routes the other fields through addIfVisible.
 * addIfVisible writes an entry only when a UserFieldDefinition exists for the field's key and
 * either the call is a system one or the definition reports the field available for the account.
 */
package com.inet.helpdesk.usersandgroups;

import com.inet.helpdesk.core.ticketmanager.fields.location.LocationManager;
import com.inet.helpdesk.core.ticketmanager.fields.location.LocationVO;
import com.inet.helpdesk.core.ticketmanager.fields.usergroup.UserGroupVO;
import com.inet.helpdesk.core.ticketmanager.fields.usergroup.UserGroupVOManager;
import com.inet.helpdesk.shared.model.Field;
import com.inet.helpdesk.shared.model.user.User;
import com.inet.usersandgroups.UsersAndGroups;
import com.inet.usersandgroups.api.UserField;
import com.inet.usersandgroups.api.ui.fields.user.UserFieldDefinition;
import com.inet.usersandgroups.api.user.LoginSettings;
import com.inet.usersandgroups.api.user.UserAccount;

import java.util.List;
import java.util.function.Function;

import javax.annotation.Nonnull;

/**
 * Helper class that is used to convert a UserAccount into a User.
 */
public class UserModelConverter
{

  /**
   * A null e-mail value becomes an empty string, and splitting on semicolons turns "first;second"
   * into two entries; String.split never returns an empty array here, so an empty value yields one
   * empty string.
   */
  @SuppressWarnings("unchecked")
  public static String[] getEmailAddresses( @Nonnull UserAccount account )
  {
    String email = account.getValue( UsersAndGroups.FIELD_EMAIL );
    if( email == null )
      email = "";
    return email.split( ";" );
  }

  /**
   * Non-system conversion, so each optional field is subject to its definition's availability
   * check for this account.
   */
  public static User convertUserAccount( UserAccount userAccount )
  {
    return convertUserAccount( userAccount, false );
  }

  /**
   * Convert the user account into the user information object.
   *
   * @param userAccount the user account
   * @param system true if the action is initiated by system and must ignore any accessible rules
   * @return the user information
   */
  public static User convertUserAccount( UserAccount userAccount, boolean system )
  {
    // A null account gives a null result instead of an empty User.
    if( userAccount == null )
      return null;

    User userInfo = new User();
    convertUserAccount( userAccount, userInfo, system );
    return userInfo;
  }

  /**
   * Convert the user account into the user information object.
   *
   * @param account the user account
   * @param userInfo the target object
   */
  public static void convertUserAccount( @Nonnull UserAccount account, @Nonnull User userInfo )
  {
    // Fills a caller-supplied User in non-system mode, so visibility rules apply.
    convertUserAccount( account, userInfo, false );
  }

  /**
   * Convert the user account into the user information object.
   *
   * @param account the user account
   * @param userInfo the target object
   * @param system true if the action is initiated by system and must ignore any accessible rules
   */
  private static void convertUserAccount( @Nonnull UserAccount account, @Nonnull User userInfo, boolean system )
  {
    userInfo.addData( Field.USERDATA_USERID, HDUsersAndGroups.getUserID( account ) );
    List<LoginSettings> logins = account.getLoginSettings();
    // The login ID of the first login setting becomes the user name; an account with no login
    // settings falls back to its display name.
    userInfo.addData( Field.USERDATA_USERNAME, logins.size() > 0 ? logins.get( 0 ).getLoginID()
                                                                 : account.getDisplayName() );
    addIfVisible( userInfo, account, Field.USERDATA_FIRSTNAME, UsersAndGroups.FIELD_FIRSTNAME, system );
    addIfVisible( userInfo, account, Field.USERDATA_LASTNAME, UsersAndGroups.FIELD_LASTNAME, system );
    addIfVisible( userInfo, account, Field.USERDATA_TELEPHONE, UsersAndGroups.FIELD_TELEPHONE, system );
    String[] allEmailAddresses = getEmailAddresses( account );
    // Because getEmailAddresses always returns at least one element, this check always passes; an
    // account without e-mail contributes an array holding one empty string if the e-mail field is
    // visible.
    if( allEmailAddresses.length > 0 )
    {
      // The provider ignores its argument and returns the split array, while visibility is still
      // judged by the e-mail field's definition.
      addIfVisible( userInfo, account, Field.USERDATA_EMAIL, UsersAndGroups.FIELD_EMAIL, f -> allEmailAddresses,
                    system );
    }
    // The display name is added without any visibility check.
    userInfo.addData( Field.USERDATA_DISPLAYNAME, account.getDisplayName() );
    addIfVisible( userInfo, account, Field.USERDATA_COMPUTERNAME, HDUsersAndGroups.FIELD_COMPUTER_NAME, system );
    addIfVisible( userInfo, account, Field.USERDATA_LANGUAGE, HDUsersAndGroups.FIELD_LANGUAGE, system );

    Integer locationID = account.getValue( HDUsersAndGroups.FIELD_LOCATION_ID );
    if( locationID != null )
    {
      // An unknown location ID resolves to null and is recorded with an empty display name rather
      // than being skipped.
      LocationVO location = LocationManager.getInstance().get( locationID );
      String locationDisplayName = location != null ? location.getDisplayValue() : "";
      // The raw ID and its display name are both gated by the location field's visibility, so they
      // appear or disappear together.
      addIfVisible( userInfo, account, Field.USERDATA_LOCATION, HDUsersAndGroups.FIELD_LOCATION_ID, system );
      addIfVisible( userInfo, account, Field.USERDATA_LOCATION_DISPLAYNAME, HDUsersAndGroups.FIELD_LOCATION_ID,
                    f -> locationDisplayName, system );
    }
    Integer groupID = account.getValue( HDUsersAndGroups.FIELD_GROUP_ID );
    if( groupID != null )
    {
      // Group handling mirrors location: an unknown ID gives an empty display name, and ID and
      // name share the group field's visibility.
      UserGroupVO group = UserGroupVOManager.getInstance().get( groupID );
      String groupDisplayName = group != null ? group.getDisplayValue() : "";
      addIfVisible( userInfo, account, Field.USERDATA_GROUP, HDUsersAndGroups.FIELD_GROUP_ID, system );
      addIfVisible( userInfo, account, Field.USERDATA_GROUP_DISPLAYNAME, HDUsersAndGroups.FIELD_GROUP_ID,
                    f -> groupDisplayName, system );
    }
    addIfVisible( userInfo, account, Field.USERDATA_ROOM, HDUsersAndGroups.FIELD_ROOM, system );
    addIfVisible( userInfo, account, Field.USERDATA_DEPARTMENT, HDUsersAndGroups.FIELD_DEPARTMENT, system );
    addIfVisible( userInfo, account, Field.USERDATA_COSTCENTRE, HDUsersAndGroups.FIELD_COST_CENTRE, system );
    addIfVisible( userInfo, account, Field.USERDATA_USERFIELD1, HDUsersAndGroups.FIELD_CUSTOM_1, system );
    addIfVisible( userInfo, account, Field.USERDATA_USERFIELD2, HDUsersAndGroups.FIELD_CUSTOM_2, system );
    addIfVisible( userInfo, account, Field.USERDATA_USERFIELD3, HDUsersAndGroups.FIELD_CUSTOM_3, system );
    addIfVisible( userInfo, account, Field.USERDATA_USERFIELD4, HDUsersAndGroups.FIELD_CUSTOM_4, system );
    addIfVisible( userInfo, account, Field.USERDATA_USERFIELD5, HDUsersAndGroups.FIELD_CUSTOM_5, system );
    addIfVisible( userInfo, account, Field.USERDATA_USERFIELD6, HDUsersAndGroups.FIELD_CUSTOM_6, system );
    addIfVisible( userInfo, account, Field.USERDATA_LUMPSUM1, HDUsersAndGroups.FIELD_LUMP_SUM_1, system );
    addIfVisible( userInfo, account, Field.USERDATA_LUMPSUM2, HDUsersAndGroups.FIELD_LUMP_SUM_2, system );
    addIfVisible( userInfo, account, Field.USERDATA_LUMPSUM3, HDUsersAndGroups.FIELD_LUMP_SUM_3, system );
    // Import name, last-modified time and the deleted flag bypass visibility; deleted is the
    // inverse of isActive, so an inactive account is reported as deleted.
    userInfo.addData( Field.USERDATA_IMPORT_NAME, account.getValue( HDUsersAndGroups.FIELD_IMPORT_NAME ) );
    userInfo.addData( Field.USERDATA_LASTMODIFIED, account.getLastModified() );
    userInfo.addData( Field.USERDATA_DELETED, !account.isActive() );
  }

  /**
   * The default provider reads the field's stored value from the account.
   */
  private static void addIfVisible( User userInfo, UserAccount account, Field oldStyleField, UserField<?> field,
                                    boolean ignoreVisibilityRestrictions )
  {
    addIfVisible( userInfo, account, oldStyleField, field, f -> account.getValue( f ),
                  ignoreVisibilityRestrictions );
  }

  private static void addIfVisible( User userInfo, UserAccount account, Field oldStyleField, UserField<?> field,
                                    Function<UserField<?>, Object> valueProvider, boolean ignoreVisibilityRestrictions )
  {
    // A field without a registered definition is never added, even for system calls, because the
    // system flag is only checked after this lookup.
    UserFieldDefinition<Object> definition = UsersAndGroups.getUserFieldDefinitionByKey( field.getKey() );
    if( definition == null )
      return;
    if( ignoreVisibilityRestrictions || definition.isAvailable( account ) )
      userInfo.addData( oldStyleField, valueProvider.apply( field ) );
  }
}
