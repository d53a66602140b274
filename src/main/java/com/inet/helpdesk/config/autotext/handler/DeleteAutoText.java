/*
 * Handles the client call that deletes one auto text: it looks the auto text up by the id of the
 * request, checks the current user against it, and only then removes the stored record and all
 * attachments filed under the same id. An unknown id is reported as a message for the client
 * before any rights are checked, and a user who fails the check gets an access-denied error.
 * Failures while deleting are logged and passed on to the client as a readable message.
 */
package com.inet.helpdesk.config.autotext.handler;

import com.inet.helpdesk.config.autotext.data.DeleteAutoTextRequest;
import com.inet.helpdesk.core.HDLogger;
import com.inet.helpdesk.core.permissions.HdPermissions;
import com.inet.helpdesk.core.ticketmanager.model.AutoTextManager;
import com.inet.helpdesk.core.ticketmanager.model.AutoTextVO;
import com.inet.helpdesk.core.ticketmanager.model.Tickets;
import com.inet.helpdesk.usersandgroups.HDUsersAndGroups;
import com.inet.http.ClientMessageException;
import com.inet.lib.util.StringFunctions;
import com.inet.permissions.AccessDeniedException;
import com.inet.permissions.Permission;
import com.inet.permissions.SystemPermissionChecker;
import com.inet.plugin.ServerPluginManager;
import com.inet.remote.gui.angular.ServiceMethod;
import com.inet.usersandgroups.UsersAndGroups;
import com.inet.usersandgroups.api.groups.UserGroupManager;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserAccountType;
import com.inet.usersandgroups.api.user.UserManager;

import java.io.IOException;
import java.util.Objects;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Deletes an auto text with its attachments. The owner may delete it, and so may an administrator and a user
 * with the permission for the configuration or for the template definitions (the users who may edit it).
 */
public class DeleteAutoText extends ServiceMethod<DeleteAutoTextRequest, Void>
{
    @Override
    public String getMethodName()
    {
        // The name by which the client addresses this call.
        return "autotext.deleteautotext";
    }

    @Override
    public short getMethodType()
    {
        return 1;
    }

    @Override
    public Void invoke( HttpServletRequest req, HttpServletResponse resp, DeleteAutoTextRequest payload ) throws IOException
    {
        AutoTextManager man = ServerPluginManager.getInstance().getSingleInstance( AutoTextManager.class );
        // Null when no auto text has this id, which is turned into the "not found" message below.
        AutoTextVO autoTextVO = man.get( payload.getId() );
        if( autoTextVO == null )
        {
            throw new ClientMessageException( Tickets.MSG.getMsg( "autotext.error.notfound" ) );
        }
        // Without a current user the check below is false at once, so no member of the account is
        // called on null.
        UserAccount currentUserAccount = UserManager.getInstance().getCurrentUserAccount();
        // The checks run in order and stop at the first match: the owner, found by comparing the
        // help desk user id with the user id stored on the auto text; an administrator, either by
        // account type or by membership in the administrator group; then anyone holding the
        // template definition or configuration permission.
        boolean allowed = currentUserAccount != null && ( Objects.equals( HDUsersAndGroups.getUserID( currentUserAccount ), autoTextVO.getUserId() )
                        || currentUserAccount.getAccountType().equals( UserAccountType.Administrator )
                        || UserGroupManager.getInstance().getGroupsForUser( currentUserAccount.getID() )
                                           .contains( UserGroupManager.getInstance().getGroup( UsersAndGroups.GROUPID_ADMIN ) )
                        || SystemPermissionChecker.hasAnyPermission( currentUserAccount.getID(), HdPermissions.TEMPLATE_DEFINITION,
                                                                     Permission.CONFIGURATION ) );
        if( !allowed )
        {
            throw new AccessDeniedException( Tickets.MSG.getMsg( "autotext.error.noaccess" ) );
        }
        try
        {
            // The record goes first and the attachments second, so if removing the record fails
            // the attachments stay in place; if deleting the attachments fails, the record is
            // already gone.
            man.remove( autoTextVO.getId() );
            AutoTextAttachmentHelper.deleteAllAutoTextAttachments( autoTextVO.getId() );
        }
        catch( Exception e )
        {
            HDLogger.error( e );
            // The client sees a user-friendly form of the error, while the full exception goes to
            // the log.
            throw new ClientMessageException( StringFunctions.getUserFriendlyErrorMessage( e ) );
        }
        // Nothing is returned; the client only learns of success by the absence of an error.
        return null;
    }
}
