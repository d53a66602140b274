package com.inet.helpdesk.usersandgroups.ui.effectiveactions;

import com.inet.helpdesk.usersandgroups.HDUsersAndGroups;
import com.inet.helpdesk.usersandgroups.ui.fields.values.AllowedActionsFieldValue;
import com.inet.helpdesk.usersandgroups.ui.fields.values.AllowedActionsItemGroup;
import com.inet.id.GUID;
import com.inet.permissions.AccessDeniedException;
import com.inet.permissions.SystemPermissionChecker;
import com.inet.remote.gui.angular.ServiceMethod;
import com.inet.usersandgroups.UsersAndGroups;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserManager;

import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The service method of the dialog of the effective actions: the actions a user may apply, his own
 * and those of his groups, grouped as in the list of allowed actions. The payload is the id of the
 * account; only user managers may call it.
 */
public class EffectiveActionsHandler extends ServiceMethod<String, List<AllowedActionsItemGroup>>
{
    @Override
    public String getMethodName()
    {
        return "usersandgroupsmanager.effectiveactions";
    }

    @Override
    public short getMethodType()
    {
        return 0;
    }

    @Override
    public List<AllowedActionsItemGroup> invoke( HttpServletRequest req, HttpServletResponse resp, String accountID ) throws IOException
    {
        if( !SystemPermissionChecker.checkAccess( UsersAndGroups.PERMISSION_USERS_AND_GROUPS_MANAGER ) )
        {
            throw new AccessDeniedException( "usersandgroupsmanager" );
        }
        UserAccount account = accountID == null ? null : UserManager.getInstance().getUserAccount( new GUID( accountID ) );
        if( account == null )
        {
            throw new IOException( "No user account " + accountID );
        }
        Set<Integer> effective = HDUsersAndGroups.getEffectiveAllowedActionsForUser( account );
        return AllowedActionsFieldValue.createModelList( effective, Collections.emptySet(), HDUsersAndGroups.isSupporter( account ) );
    }
}
