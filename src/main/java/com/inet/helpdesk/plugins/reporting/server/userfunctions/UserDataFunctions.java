package com.inet.helpdesk.plugins.reporting.server.userfunctions;

import com.inet.editor.HtmlConverter;
import com.inet.helpdesk.core.HDLogger;
import com.inet.helpdesk.usersandgroups.HDUsersAndGroups;
import com.inet.id.GUID;
import com.inet.permissions.AccessDeniedException;
import com.inet.report.formula.UserDefinedFunction;
import com.inet.usersandgroups.api.UserField;
import com.inet.usersandgroups.api.user.LoginSettings;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserManager;

import java.text.DateFormat;
import java.util.Date;
import java.util.List;
import java.util.Optional;
import java.util.Set;

/**
 * Defines Formula userfunctions for getting relevant information from userdata
 */

public class UserDataFunctions implements UserDefinedFunction
{
    /**
     * Formula: GetCurrentUserLocationID()
     * @return The {@link UserAccount} location id of the current logged in user, or -1 if no user is logged in
     * @throws AccessDeniedException If access to the user data is denied
     */
    public Integer getCurrentUserLocationID() throws AccessDeniedException
    {
        UserAccount currentUserAccount = UserManager.getInstance().getCurrentUserAccount();

        // Without a logged-in user there is no account to read, so -1 is returned. The name lookup
        // below then uses that -1 like any other id.
        if( currentUserAccount == null)
        {
            HDLogger.error("User Login required for id check!");
            return -1;
        }

        // The stored value is cast to Integer, so a value of another type raises
        // ClassCastException here.
        return currentUserAccount.getValue( HDUsersAndGroups.FIELD_LOCATION_ID  );
    }

    /**
     * Formula: GetCurrentUserLocationName()
     * @return The name of the {@link UserAccount} location id of the current logged in user
     */
    public String getCurrentUserLocationName()
    {
        Integer locationID = getCurrentUserLocationID();

        // The name comes from the search tag's map data, keyed by the location id. When no user is
        // logged in, that key is -1.
        return (String) HDUsersAndGroups.FIELD_LOCATION_ID.getSearchTag().getMapData().get( locationID );
    }

    /**
     * Formula: GetCurrentUserGroupID()
     * @return The {@link UserAccount} group id of the current logged in user, or -1 if no user is logged in
     */
    public Integer getCurrentUserGroupID()
    {
        UserAccount currentUserAccount = UserManager.getInstance().getCurrentUserAccount();

        if(currentUserAccount == null)
        {
            HDLogger.error("User Login required for id check!");
            return -1;
        }

        return currentUserAccount.getValue( HDUsersAndGroups.FIELD_GROUP_ID  );
    }

    /**
     * Formula: GetCurrentUserGroupName()
     * @return The name of the {@link UserAccount} group id of the current logged in user
     */
    public String getCurrentUserGroupName()
    {
        Integer groupID = getCurrentUserGroupID();

        return (String) HDUsersAndGroups.FIELD_GROUP_ID.getSearchTag().getMapData().get( groupID );
    }

    /**
     * Formula: GetCurrentUserCostCenter()
     * @return The {@link UserAccount} cost center of the current logged in user
     */
    public String getCurrentUserCostCenter()
    {
        UserAccount currentUserAccount = UserManager.getInstance().getCurrentUserAccount();

        if(currentUserAccount == null)
        {
            HDLogger.error("User Login required for id check!");
            // The text-valued functions return an empty string, not -1, when no user is logged in.
            return "";
        }

        return currentUserAccount.getValue( HDUsersAndGroups.FIELD_COST_CENTRE );
    }

    /**
     * Formula: GetCurrentUserDepartment()
     * @return The {@link UserAccount} department of the current logged in user
     */
    public String getCurrentUserDepartment()
    {
        UserAccount currentUserAccount = UserManager.getInstance().getCurrentUserAccount();

        if(currentUserAccount == null)
        {
            HDLogger.error("User Login required for id check!");
            return "";
        }

        return currentUserAccount.getValue( HDUsersAndGroups.FIELD_DEPARTMENT );
    }

    /**
     * Returns the name of given user
     * @param id user id
     * @return userDisplayname or an empty string if no user data are available
     */
    public String getUserDisplayName(int id)
    {
        return getUserDisplayName( HDUsersAndGroups.getUserAccount( id ) );
    }

    /**
     * Returns the name of given user
     * @param guid GUID
     * @return userDisplayName, an empty string if no user data are available, or the given value if it is null or empty
     */
    public String getUserDisplayName(String guid)
    {
        // Null and empty input are returned unchanged and never parsed as a GUID, so null yields
        // null and "" yields "".
        if( guid != null && guid.length() > 0 )
        {
            return getUserDisplayName( UserManager.getInstance().getUserAccount( new GUID ( guid )  ) );
        }
        else
        {
            return guid;
        }
    }

    /**
     * returns Userdisplayname or empty string
     * @param ua The {@link UserAccount}
     * @return The user display name
     */
    private String getUserDisplayName(UserAccount ua)
    {
        // Unknown ids and unknown GUIDs both end here with a null account, and the result is an
        // empty string.
        if( ua == null )
        {
            return "";
        }
        else
        {
            return ua.getDisplayName(  );
        }
    }


    /**
     * Returns the name of given user
     * @param id user id
     * @return userDisplayname The user display name with possible login as second name in brackets
     *           or an empty string if no user data are available
     */
    public String getUserDisplayNameFull(int id)
    {
        UserAccount ua = HDUsersAndGroups.getUserAccount( id );

        if( ua == null )
        {
            return "";
        }

        String displayName = ua.getDisplayName();

        List<LoginSettings> logins = ua.getLoginSettings();

        // Only the first login with source "system" counts. Its id is added only when it differs
        // from the display name. For example, display "Administrator" with login "admin" gives
        // "Administrator (admin)", while display "admin" with login "admin" gives just "admin".
        for( LoginSettings login: logins )
        {
            if( "system".equals( login.getLoginSource() ) && !displayName.equals( login.getLoginID() ) )
            {
                return displayName + " ("+ login.getLoginID() + ")";
            }
        }

        return displayName;
    }

    /**
     * Returns the login name as primary argument and the user name as secondary information
     * @param id user id
     * @return username with the login name as primary argument and the display name as secondary information in brackets,
     *         the display name if there is no system login, or an empty string if no user data are available
     */
    public String getUserDisplayNameLoginVersion( int id)
    {
        UserAccount ua = HDUsersAndGroups.getUserAccount( id );

        if( ua == null )
        {
            return "";
        }

        String displayName = ua.getDisplayName();

        List<LoginSettings> logins = ua.getLoginSettings();

        // Unlike getUserDisplayNameFull, the login id leads even when it equals the display name,
        // for example "admin (admin)". Without a "system" login only the display name is returned.
        for( LoginSettings login: logins )
        {
            if( "system".equals( login.getLoginSource() ))
            {
                return login.getLoginID() + " ("+ displayName + ")";
            }
        }

        return displayName;
    }

    /**
     * Returns userID for current user
     * @return the ID of the current logged in user
     */
    public int getCurrentUserID()
    {
        int id = HDUsersAndGroups.getUserID( UserManager.getInstance().getCurrentUserAccount() );

        // -1 marks that there is no current user. It is logged and still returned to the formula
        // as the result.
        if( id == -1 )
        {
            HDLogger.error("User Login required for id check!");
        }

        return id;
    }

    /**
     * Makes Text from Html
     * @param input The html string
     * @return Text
     */
    public String htmlToText(String input)
    {
        return HtmlConverter.html2text( input );
    }

    /**
     *
     * @param id User account id
     * @param fieldKey the name of the user field
     * @return the value of given user account field as string
     */
    public String getUserFieldValue(int id, String fieldKey)
    {
        UserAccount ua = HDUsersAndGroups.getUserAccount( id );

        if( ua != null )
        {
            // Keys match by exact, case-sensitive equality. If several fields share a key,
            // whichever the set's iteration yields first is used.
            Set<UserField<Object>> includedFields = ua.getIncludedFields();
            // get first field with matching key value
            Optional<UserField<Object>> findFirst =
                    includedFields.stream().filter( c -> fieldKey.equals( c.getKey() ) ).findFirst();

            if( findFirst.isPresent())
            {
                UserField<Object> f = findFirst.get();
                Object value = ua.getValue( f );

                if( value != null )
                {
                    HDLogger.debug("value for field is -"+value+"-");

                    // A Long is read as epoch milliseconds and formatted with the default locale
                    // and time zone as a long date and a short time. Every other type falls back
                    // to toString().
                    if( value instanceof Long )
                    {
                        // create timedata string
                        DateFormat dF = DateFormat.getDateTimeInstance( DateFormat.LONG, DateFormat.SHORT );

                        return dF.format( new Date( (Long) value  ) );
                    }
                    else
                    {
                        return value.toString();
                    }
                }
                else
                {
                    HDLogger.debug("No value available for field "+fieldKey+" "+id);
                }
            }
            else
            {
                HDLogger.error("No field available for key " + fieldKey );
            }
        }
        else
        {
            HDLogger.error("No user available for id " + id );
        }

        // A missing user, a missing field and a null value all end in an empty string.
        return "";
    }

}
