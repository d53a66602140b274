package com.inet.helpdesk.login;

import com.inet.authentication.LoginListener;
import com.inet.authentication.LoginProcessor;
import com.inet.helpdesk.usersandgroups.HDUsersAndGroups;
import com.inet.http.servlet.SessionStore;
import com.inet.lib.util.StringFunctions;
import com.inet.usersandgroups.api.user.MutableUserData;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserManager;

import java.util.Objects;

import javax.servlet.http.HttpServletRequest;

/**
 * Keeps the computer name of a user ({@link HDUsersAndGroups#FIELD_COMPUTER_NAME}): at each sign-in
 * it is set to the name of the host the request came from. A sign-in without a request changes
 * nothing.
 */
public class ComputerNameSetter implements LoginListener
{
    @Override
    public void userLoggedIn( UserAccount userAccount, LoginProcessor loginProcessor )
    {
        HttpServletRequest request = SessionStore.getHttpServletRequest();
        String computerName = request == null ? null : request.getRemoteHost();
        if( userAccount == null || StringFunctions.isEmpty( computerName )
            || Objects.equals( computerName, userAccount.getValue( HDUsersAndGroups.FIELD_COMPUTER_NAME ) ) )
        {
            return;
        }
        MutableUserData data = new MutableUserData();
        data.put( HDUsersAndGroups.FIELD_COMPUTER_NAME, computerName.length() > 255 ? computerName.substring( 0, 255 ) : computerName );
        UserManager.getInstance().updateUserData( userAccount.getID(), data );
    }
}
