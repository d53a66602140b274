package com.inet.helpdesk.ticketmanager.extensions;

import com.inet.helpdesk.core.ticketmanager.ExtensionArguments;
import com.inet.helpdesk.core.ticketmanager.extension.TicketActionExtension;
import com.inet.helpdesk.core.ticketmanager.extension.TicketActionExtensionFactory;
import com.inet.helpdesk.core.ticketmanager.fields.action.ActionVO;
import com.inet.helpdesk.core.ticketmanager.model.MutableReaStepData;
import com.inet.helpdesk.core.ticketmanager.model.Tickets;
import com.inet.helpdesk.core.ticketmanager.model.operation.OperationChangedTicket;
import com.inet.helpdesk.usersandgroups.HDUsersAndGroups;
import com.inet.id.GUID;
import com.inet.usersandgroups.api.groups.UserGroupInfo;
import com.inet.usersandgroups.api.groups.UserGroupManager;

import javax.annotation.Nonnull;

/**
 * The actions that hand a ticket on: authorizing (5) dispatches an inquiry to its resource, the step of the action
 * becomes the dispatching step of the ticket; escalating (-16) hands the ticket to the escalation resource of its
 * resource and marks it as escalated.
 */
public class EscalateOrAuthorizeTicketActionExtensionFactory implements TicketActionExtensionFactory
{
    /** The action that dispatches an inquiry. */
    public static final int ACTION_AUTHORIZE = 5;

    /** The action that escalates a ticket to the escalation resource. */
    public static final int ACTION_ESCALATE  = -16;

    @Override
    public TicketActionExtension createIfApplicable( @Nonnull OperationChangedTicket actualOperation, @Nonnull ActionVO actualAction, @Nonnull ExtensionArguments extensionArgs,
                                                     @Nonnull MutableReaStepData reaStepData )
    {
        switch( actualAction.getId() )
        {
            case ACTION_AUTHORIZE:
                return ( action, ticket, reaStep, operations ) -> ticket.getNewTicketAttributes().put( Tickets.ATTRIBUTE_DISPATCHING_REA_STEP_ID,
                                                                                                        Integer.valueOf( reaStep.getReaStepId() ) );
            case ACTION_ESCALATE:
                return ( action, ticket, reaStep, operations ) -> {
                    GUID resource = ticket.getFieldValue( Tickets.FIELD_RESOURCE_GUID );
                    UserGroupInfo group = resource == null ? null : UserGroupManager.getInstance().getGroup( resource );
                    Integer escalationId = group == null ? null : group.getValue( HDUsersAndGroups.RES_FIELD_ESC_RES_ID );
                    GUID escalation = escalationId == null || escalationId.intValue() <= 0 ? null : HDUsersAndGroups.getResourceGroupUUID( escalationId );
                    if( escalation != null )
                    {
                        ticket.getNewTicketData().put( Tickets.FIELD_RESOURCE_GUID, escalation );
                    }
                    ticket.getNewTicketAttributes().put( Tickets.ATTRIBUTE_AUTOESCALATED, Boolean.TRUE );
                };
            default:
                return null;
        }
    }
}
