/*
 * Keeps a ticket's deadline in line with its resource and priority. On creation,
 * createIfApplicable returns an extension only when the new data carries no deadline. On update,
 * ticketDataUpdated recalculates when the resource or priority changed and the deadline did not.
 * Both paths share updateDeadline, which reads the effective resource and priority through the
 * operation and puts the result into the operation's new ticket data.
 */
package com.inet.helpdesk.ticketmanager.extensions;

import com.inet.helpdesk.core.ticketmanager.ExtensionArguments;
import com.inet.helpdesk.core.ticketmanager.extension.CreateTicketExtensionFactory;
import com.inet.helpdesk.core.ticketmanager.extension.UpdateTicketDataExtension;
import com.inet.helpdesk.core.ticketmanager.model.MutableTicketData;
import com.inet.helpdesk.core.ticketmanager.model.Tickets;
import com.inet.helpdesk.core.ticketmanager.model.operation.OperationChangedTicket;
import com.inet.helpdesk.usersandgroups.HDUsersAndGroups;
import com.inet.id.GUID;
import com.inet.usersandgroups.api.groups.UserGroupInfo;
import com.inet.usersandgroups.api.groups.UserGroupManager;

import java.util.Date;

import javax.annotation.Nonnull;

import srv.controller.ticket.timeline.ResourceTimelineManager;

/**
 * Keeps the deadline of a ticket in step with its resource and priority: a new ticket without a deadline, and a ticket
 * whose resource or priority changes without a new deadline, get the deadline the resource's timeline gives from
 * now.
 */
public class DeadlineUpdateExtensionFactory implements CreateTicketExtensionFactory, UpdateTicketDataExtension
{
    @Override
    public CreateTicketExtension createIfApplicable( @Nonnull OperationChangedTicket newTicket, @Nonnull ExtensionArguments extensionArgs )
    {
        // A deadline that the caller of the creation supplied is kept as given, so no extension is
        // created.
        if( newTicket.getNewTicketData().hasValue( Tickets.FIELD_DEADLINE ) )
        {
            return null;
        }
        // The deadline is computed when the returned extension runs, not when it is created; the
        // operations argument is unused.
        return ( ticket, operations ) -> updateDeadline( ticket );
    }

    @Override
    public void ticketDataUpdated( @Nonnull OperationChangedTicket ticket, @Nonnull MutableTicketData changedData, @Nonnull ExtensionArguments extensionArgs )
    {
        // A deadline changed in the same update takes precedence. For example, a new priority
        // alone triggers a recalculation, but a new priority together with a new deadline does
        // not.
        if( ( changedData.containsKey( Tickets.FIELD_RESOURCE_GUID ) || changedData.containsKey( Tickets.FIELD_PRIORITY_ID ) )
            && !changedData.containsKey( Tickets.FIELD_DEADLINE ) )
        {
            updateDeadline( ticket );
        }
    }

    private static void updateDeadline( OperationChangedTicket ticket )
    {
        // Each lookup stops at the first null: no resource, no group for it, or no numeric id on
        // the group. In any of these cases the method returns without touching the deadline.
        GUID resource = ticket.getFieldValue( Tickets.FIELD_RESOURCE_GUID );
        UserGroupInfo group = resource == null ? null : UserGroupManager.getInstance().getGroup( resource );
        Integer resourceId = group == null ? null : group.getValue( HDUsersAndGroups.RES_FIELD_ID );
        if( resourceId == null )
        {
            return;
        }
        Date deadline = ResourceTimelineManager.getInstance().calcDeadline( resourceId.intValue(), ticket.getFieldValue( Tickets.FIELD_PRIORITY_ID ) );
        // When calcDeadline gives null, null is put as the new deadline rather than leaving the
        // field unchanged.
        ticket.getNewTicketData().put( Tickets.FIELD_DEADLINE, deadline == null ? null : Long.valueOf( deadline.getTime() ) );
    }
}
