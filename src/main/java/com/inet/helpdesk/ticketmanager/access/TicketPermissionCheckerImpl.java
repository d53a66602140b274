package com.inet.helpdesk.ticketmanager.access;

import com.inet.helpdesk.core.permissions.HdPermissions;
import com.inet.helpdesk.core.ticketmanager.TicketPermissionChecker;
import com.inet.helpdesk.core.ticketmanager.fields.action.ActionManager;
import com.inet.helpdesk.core.ticketmanager.fields.action.ActionVO;
import com.inet.helpdesk.core.ticketmanager.model.ReaStepVO;
import com.inet.helpdesk.core.ticketmanager.model.TicketPermissionContext;
import com.inet.helpdesk.core.ticketmanager.model.TicketPermissionContext.TicketAccess;
import com.inet.helpdesk.core.ticketmanager.model.TicketVO;
import com.inet.helpdesk.ticketmanager.TicketReaderImpl;
import com.inet.helpdesk.usersandgroups.HDUsersAndGroups;
import com.inet.helpdesk.usersandgroups.groups.fields.ResourceFieldSettings;
import com.inet.id.GUID;
import com.inet.permissions.Permission;
import com.inet.permissions.SystemPermissionChecker;
import com.inet.usersandgroups.api.groups.UserGroupInfo;
import com.inet.usersandgroups.api.groups.UserGroupManager;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserManager;

import java.util.Objects;

import javax.annotation.Nullable;

/**
 * The permissions of the current user on tickets:
 * <ul>
 * <li>the privileged account has every access;</li>
 * <li>the owner of a ticket has end user access to it;</li>
 * <li>a member of the resource of a ticket (or anyone with the permission to write all resources) has resource write
 * access, a member of a sub resource (or anyone with the permission to read all resources) read access;</li>
 * <li>a dispatcher has dispatcher access to every ticket.</li>
 * </ul>
 */
public class TicketPermissionCheckerImpl implements TicketPermissionChecker
{
    private final TicketReaderImpl reader;

    /**
     * @param reader the reader without checks
     */
    public TicketPermissionCheckerImpl( TicketReaderImpl reader )
    {
        this.reader = reader;
    }

    @Override
    public TicketPermissionContext getTicketPermissionInfo( int ticketId )
    {
        TicketVO ticket = reader.getTicket( ticketId );
        return ticket == null ? null : getTicketPermissionInfo( ticket );
    }

    @Override
    public TicketPermissionContext getTicketPermissionInfo( TicketVO ticket )
    {
        UserAccount account = UserManager.getInstance().getCurrentUserAccount();
        if( account == null )
        {
            return new TicketPermissionContext( false, TicketAccess.NONE, TicketAccess.NONE, TicketAccess.NONE, false );
        }
        GUID userID = account.getID();
        boolean owner = userID.equals( ticket.getOwnerID() );
        if( HDUsersAndGroups.isPrivilegedUser( userID ) )
        {
            return new TicketPermissionContext( owner, TicketAccess.READWRITE, TicketAccess.READWRITE, TicketAccess.READWRITE, true );
        }
        boolean dispatcher = HDUsersAndGroups.isDispatcher( account );
        TicketAccess enduser = owner ? TicketAccess.READWRITE : TicketAccess.NONE;
        TicketAccess resource = TicketAccess.NONE;
        GUID resourceID = ticket.getResourceID();
        UserGroupInfo group = resourceID == null ? null : UserGroupManager.getInstance().getGroup( resourceID );
        if( group != null )
        {
            if( hasPermission( account, HdPermissions.TICKET_RESOURCES_READ_WRITE ) || HDUsersAndGroups.hasWritePermissionInResource( userID, group ) )
            {
                resource = TicketAccess.READWRITE;
            }
            else if( hasPermission( account, HdPermissions.TICKET_RESOURCES_READ ) || HDUsersAndGroups.hasReadPermissionInResource( userID, group ) )
            {
                resource = TicketAccess.READ;
            }
        }
        return new TicketPermissionContext( owner, enduser, resource, dispatcher ? TicketAccess.READWRITE : TicketAccess.NONE, dispatcher );
    }

    private static boolean hasPermission( UserAccount account, Permission permission )
    {
        return SystemPermissionChecker.hasAnyPermission( account, new Permission[] { permission } );
    }

    @Override
    public boolean checkCurrentUserCanReadTicket( int ticketId )
    {
        TicketPermissionContext context = getTicketPermissionInfo( ticketId );
        return context != null && context.hasAnyAccessToTicket();
    }

    @Override
    public boolean checkCurrentUserCanWriteTicket( int ticketId )
    {
        TicketVO ticket = reader.getTicket( ticketId );
        if( ticket == null )
        {
            return false;
        }
        TicketPermissionContext context = getTicketPermissionInfo( ticket );
        return context.getEnduserAccess() == TicketAccess.READWRITE || context.getResourceAccess() == TicketAccess.READWRITE
            || ( ticket.isInquiry() && context.getDispatcherAccess() == TicketAccess.READWRITE );
    }

    @Override
    public boolean checkCurrentUserCanReadReaStep( int reaStepId )
    {
        ReaStepVO step = reader.getReaStep( reaStepId );
        return step != null && canReadReaStep( step );
    }

    /**
     * A step may be read by who may read its ticket; a step of an internal action only by who has more than end user
     * access to it.
     *
     * @param step the step
     * @return whether the current user may read the step
     */
    public boolean canReadReaStep( ReaStepVO step )
    {
        TicketPermissionContext context = getTicketPermissionInfo( step.getOrgBunID() );
        if( context == null || !context.hasAnyAccessToTicket() )
        {
            return false;
        }
        if( context.hasSupporterAccessToTicket() || context.getDispatcherAccess() != TicketAccess.NONE )
        {
            return true;
        }
        ActionVO action = ActionManager.getInstance().get( step.getActionID() );
        return action == null || !action.isInternal();
    }

    /**
     * @return whether the current user is the privileged account or a dispatcher
     */
    public boolean isDispatcher()
    {
        UserAccount account = UserManager.getInstance().getCurrentUserAccount();
        return account != null && ( HDUsersAndGroups.isPrivilegedUser( account.getID() ) || HDUsersAndGroups.isDispatcher( account ) );
    }

    /**
     * @param ticketId the ticket id
     * @return whether the resource of the ticket allows its supporters to change the owner of the ticket
     */
    public boolean checkCanChangeOwnerInTicket( int ticketId )
    {
        TicketVO ticket = reader.getTicket( ticketId );
        @Nullable
        GUID resourceID = ticket == null ? null : ticket.getResourceID();
        UserGroupInfo group = resourceID == null ? null : UserGroupManager.getInstance().getGroup( resourceID );
        return group != null && Objects.equals( group.getType(), HDUsersAndGroups.RESOURCE )
            && ResourceFieldSettings.isSet( group.getValue( HDUsersAndGroups.RES_FIELD_SETTINGS ), ResourceFieldSettings.CHANGE_OWNER_ALLOWED );
    }
}
