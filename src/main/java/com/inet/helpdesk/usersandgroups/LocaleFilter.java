package com.inet.helpdesk.usersandgroups;

import com.inet.helpdesk.usersandgroups.user.fields.FieldLanguage;
import com.inet.http.servlet.ClientLocale;
import com.inet.lib.util.StringFunctions;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserManager;

import java.io.IOException;
import java.util.Locale;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

/**
 * Serves each request of a signed-in user in the language of his account ({@link HDUsersAndGroups#FIELD_LANGUAGE}),
 * when he has chosen one; "xx" leaves the language of the client.
 */
public class LocaleFilter implements Filter
{
    @Override
    public void init( FilterConfig filterConfig )
    {
        // nothing to set up
    }

    @Override
    public void doFilter( ServletRequest request, ServletResponse response, FilterChain chain ) throws IOException, ServletException
    {
        UserAccount account = UserManager.getInstance().getCurrentUserAccount();
        String language = account == null ? null : account.getValue( HDUsersAndGroups.FIELD_LANGUAGE );
        if( StringFunctions.isEmpty( language ) || FieldLanguage.DEFAULT_VALUE.equals( language ) )
        {
            chain.doFilter( request, response );
            return;
        }
        Locale previous = ClientLocale.getThreadLocale();
        ClientLocale.setThreadLocale( new Locale( language ) );
        try
        {
            chain.doFilter( request, response );
        }
        finally
        {
            ClientLocale.setThreadLocale( previous );
        }
    }

    @Override
    public void destroy()
    {
        // nothing to release
    }
}
