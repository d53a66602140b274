package com.inet.helpdesk.usersandgroups;

import com.inet.id.GUID;
import com.inet.search.command.SearchCommand;
import com.inet.search.command.SearchExpression;
import com.inet.usersandgroups.api.user.LoginSettings;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * Goes through the user accounts that a search finds and collects their logins of the source
 * "system", for the user import, which matches the users of a source with the accounts by login
 * name.
 */
public class UserIterator
{
    /**
     * The system logins of one account.
     */
    public static class AccountLogins
    {
        private final UserAccount     account;

        private final List<LoginData> systemLogins;

        AccountLogins( UserAccount account, List<LoginData> systemLogins )
        {
            this.account = account;
            this.systemLogins = Collections.unmodifiableList( systemLogins );
        }

        /**
         * @return the account
         */
        public UserAccount getUserAccount()
        {
            return account;
        }

        /**
         * @return the logins of the source "system", possibly none
         */
        public List<LoginData> getSystemLogins()
        {
            return systemLogins;
        }
    }

    /**
     * A login name of the source "system".
     */
    public static class LoginData
    {
        private final String userName;

        LoginData( String userName )
        {
            this.userName = userName;
        }

        /**
         * @return the login name in upper case with "\" as the separator of a domain, so that
         *         "dom/jdoe" and "DOM\jdoe" give the same
         */
        public String getNormalizedUserName()
        {
            return userName.toUpperCase( Locale.ROOT ).replace( '/', '\\' );
        }
    }

    /**
     * @param manager the user manager
     * @param condition the condition the accounts must fulfil
     * @return the accounts found, each with its system logins
     */
    public List<AccountLogins> getUserSystemLogins( UserManager manager, SearchExpression condition )
    {
        List<AccountLogins> result = new ArrayList<>();
        for( GUID id : manager.getSearchEngine().simpleSearch( new SearchCommand( Collections.singletonList( condition ) ) ) )
        {
            UserAccount account = manager.getUserAccount( id );
            if( account == null )
            {
                continue;
            }
            List<LoginData> logins = new ArrayList<>();
            for( LoginSettings login : account.getLoginSettings() )
            {
                if( "system".equals( login.getLoginSource() ) )
                {
                    logins.add( new LoginData( login.getLoginID() ) );
                }
            }
            result.add( new AccountLogins( account, logins ) );
        }
        return result;
    }
}
