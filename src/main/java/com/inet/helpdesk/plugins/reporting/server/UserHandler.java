package com.inet.helpdesk.plugins.reporting.server;

import com.inet.annotations.JsonData;
import com.inet.helpdesk.core.permissions.HdPermissions;
import com.inet.helpdesk.usersandgroups.HDUsersAndGroups;
import com.inet.id.GUID;
import com.inet.permissions.AccessDeniedException;
import com.inet.permissions.SystemPermissionChecker;
import com.inet.remote.gui.angular.ServiceMethod;
import com.inet.search.SearchResultEntry;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserManager;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Service method of the prompt dialog's user selection: the users whose name matches a search text, with their
 * user ids, which are the values of a user prompt.
 */
public class UserHandler extends ServiceMethod<String, List<UserHandler.PromptUser>>
{
    /** The most users one search gives. */
    private static final int MAX_USERS = 50;

    /**
     * A user as the prompt dialog shows it.
     */
    @JsonData
    public static class PromptUser
    {
        private final int    id;

        private final String name;

        /**
         * @param id the user id
         * @param name the display name
         */
        PromptUser( int id, String name )
        {
            this.id = id;
            this.name = name;
        }

        /**
         * @return the user id
         */
        public int getId()
        {
            return id;
        }

        /**
         * @return the display name
         */
        public String getName()
        {
            return name;
        }
    }

    @Override
    public String getMethodName()
    {
        return "reporting.promptuserselect.search";
    }

    @Override
    public short getMethodType()
    {
        return 1;
    }

    /**
     * @param search words that start the words of the users' names; empty for all users
     * @return the matching users by name, at most 50
     * @throws AccessDeniedException if the current user has no permission for reports
     */
    @Override
    public List<PromptUser> invoke( HttpServletRequest req, HttpServletResponse resp, String search )
    {
        checkAccess();
        UserManager manager = UserManager.getInstance();
        List<PromptUser> users = new ArrayList<>();
        for( SearchResultEntry<GUID> entry : manager.search( search, new ArrayList<>(), new ArrayList<>(), MAX_USERS, null ).getEntries() )
        {
            PromptUser user = toPromptUser( manager.getUserAccount( entry.getId() ) );
            if( user != null )
            {
                users.add( user );
            }
        }
        return users;
    }

    /**
     * @throws AccessDeniedException if the current user has no permission for reports
     */
    static void checkAccess()
    {
        if( !SystemPermissionChecker.checkAccess( HdPermissions.REPORTS ) )
        {
            throw new AccessDeniedException( HelpDeskPropertiesChecker.MSG.getMsg( "report.accessDenied" ) );
        }
    }

    /**
     * @param account an account, may be null
     * @return the user of the prompt, null if the account is unknown or has no user id
     */
    static PromptUser toPromptUser( UserAccount account )
    {
        Integer id = HDUsersAndGroups.getUserID( account );
        return id == -1 ? null : new PromptUser( id.intValue(), account.getDisplayName() );
    }
}
