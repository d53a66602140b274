package com.inet.helpdesk.plugins.reporting.server;

import com.inet.helpdesk.usersandgroups.HDUsersAndGroups;
import com.inet.permissions.AccessDeniedException;
import com.inet.remote.gui.angular.ServiceMethod;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Service method of the prompt dialog's user selection: the names of the users of the selected user ids.
 */
public class UserHandlerDetails extends ServiceMethod<int[], List<UserHandler.PromptUser>>
{
    @Override
    public String getMethodName()
    {
        return "reporting.promptuserselect.details";
    }

    @Override
    public short getMethodType()
    {
        return 1;
    }

    /**
     * @param userIds the user ids
     * @return the known users of the ids, in their order
     * @throws AccessDeniedException if the current user has no permission for reports
     */
    @Override
    public List<UserHandler.PromptUser> invoke( HttpServletRequest req, HttpServletResponse resp, int[] userIds )
    {
        UserHandler.checkAccess();
        List<UserHandler.PromptUser> users = new ArrayList<>();
        for( int id : userIds == null ? new int[0] : userIds )
        {
            UserHandler.PromptUser user = UserHandler.toPromptUser( HDUsersAndGroups.getUserAccount( id ) );
            if( user != null )
            {
                users.add( user );
            }
        }
        return users;
    }
}
