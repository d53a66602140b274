/*
 * Keeps the ITIL links consistent with ticket changes and ignores created tickets. A ticket that
 * is removed or moves into a deleted status loses its slaves' links and its own link to a master.
 * A ticket whose ITIL type stops being a master type loses only its slaves' links. The link
 * manager is fetched at most once per call, and only when a change needs it.
 */
package com.inet.helpdesk.data.itil;

import com.inet.helpdesk.core.data.ItilLinkManager;
import com.inet.helpdesk.core.ticketmanager.fields.itil.ItilManager;
import com.inet.helpdesk.core.ticketmanager.fields.itil.ItilVO;
import com.inet.helpdesk.core.ticketmanager.model.TicketVO;
import com.inet.helpdesk.core.ticketmanager.model.events.domain.ChangedTicketVO;
import com.inet.helpdesk.core.ticketmanager.model.events.domain.TicketEventListener;
import com.inet.helpdesk.shared.model.Status;
import com.inet.plugin.ServerPluginManager;

import java.util.List;

/**
 * Keeps the ITIL links in step with the tickets: a master whose ITIL type is no master type any more, or that is
 * deleted, loses its slaves; a deleted slave leaves its master.
 */
public class ItilChangedTicketEventListener implements TicketEventListener
{
    @Override
    public void ticketsChanged( List<ChangedTicketVO> changedTickets )
    {
        ItilLinkManager links = null;
        for( ChangedTicketVO change : changedTickets )
        {
            TicketVO before = change.getTicketBefore();
            TicketVO after = change.getTicketAfter();
            if( before == null )
            {
                continue;
            }
            // A ticket that was already in a deleted status before this change does not count as
            // deleted again.
            boolean deleted = after == null || ( !Status.isDeletedStatus( before.getStatusID() ) && Status.isDeletedStatus( after.getStatusID() ) );
            // Checked only when not deleted, so after is never null here; an ITIL id that is
            // unknown before the change is no master type, so nothing is lost.
            boolean masterTypeLost = !deleted && isMasterType( before.getItilID() ) && !isMasterType( after.getItilID() );
            if( !deleted && !masterTypeLost )
            {
                continue;
            }
            if( links == null )
            {
                links = ServerPluginManager.getInstance().getSingleInstance( ItilLinkManager.class );
            }
            int ticketId = change.getTicketID();
            // The links of the slaves are removed only when the ticket has slaves.
            if( !links.getItilSlavesLinkedTo( ticketId ).isEmpty() )
            {
                links.removeAllLinksToItilMaster( ticketId );
            }
            // Only a deletion also drops the ticket's own link to its master; a master type lost
            // keeps it.
            if( deleted )
            {
                links.removeLinkFromItilSlaveToItilMaster( ticketId );
            }
        }
    }

    /**
     * Unknown ITIL ids count as no master type.
     */
    private static boolean isMasterType( int itilId )
    {
        ItilVO itil = ItilManager.getInstance().get( itilId );
        return itil != null && itil.isMasterType();
    }
}
