package com.inet.helpdesk.logging;

import com.inet.helpdesk.core.ticketmanager.model.TicketVO;
import com.inet.helpdesk.core.ticketmanager.model.events.domain.ChangedTicketVO;
import com.inet.helpdesk.core.ticketmanager.model.events.domain.TicketEventListener;
import com.inet.helpdesk.shared.model.Status;
import com.inet.lib.json.Json;
import com.inet.logging.EventLog;
import com.inet.usersandgroups.api.user.UserManager;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Writes the changes of the tickets to the ticket event log "helpdeskticket": one entry per created, changed or
 * deleted ticket, by the user who made the change, about the ticket (its id, the column of the log).
 */
public class EventLogTicketEventListener implements TicketEventListener
{
    /**
     * The events of the ticket event log.
     */
    public enum TicketEvent
    {
        /** A ticket was created. */
        TicketCreated,
        /** A ticket was changed. */
        TicketChanged,
        /** A ticket was deleted. */
        TicketDeleted
    }

    private static final EventLog<TicketEvent> EVENT_LOG = EventLog.register( "helpdeskticket" );

    @Override
    public void ticketsChanged( List<ChangedTicketVO> changedTickets )
    {
        for( ChangedTicketVO change : changedTickets )
        {
            TicketVO before = change.getTicketBefore();
            TicketVO after = change.getTicketAfter();
            TicketEvent event;
            if( before == null )
            {
                event = TicketEvent.TicketCreated;
            }
            else if( after == null || ( Status.isDeletedStatus( after.getStatusID() ) && !Status.isDeletedStatus( before.getStatusID() ) ) )
            {
                event = TicketEvent.TicketDeleted;
            }
            else
            {
                event = TicketEvent.TicketChanged;
            }
            TicketVO ticket = after != null ? after : before;
            String ticketId = String.valueOf( change.getTicketID() );
            String subject = ticket.getSubject() == null ? "" : ticket.getSubject();
            Map<String, Object> data = new LinkedHashMap<>();
            data.put( "ticketId", Integer.valueOf( change.getTicketID() ) );
            data.put( "subject", subject );
            data.put( "status", Integer.valueOf( ticket.getStatusID() ) );
            String message = TicketEventLog.MSG.getMsg( Locale.getDefault(), "eventlog.ticket." + event.name(), ticketId, subject );
            EVENT_LOG.log( event, UserManager.getInstance().getCurrentUserAccount(), message, new Json().toJson( data ), ticketId );
        }
    }
}
