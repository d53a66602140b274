/*
 * Turns a change of ITIL link counts into ticket change events. For each ticket whose count
 * changed, a copy of the current ticket carrying the old count serves as the ticket before, and
 * the current ticket as the ticket after. All events are fired together.
 */
package com.inet.helpdesk.data.itil;

import com.inet.helpdesk.core.data.ItilLinkManager;
import com.inet.helpdesk.core.ticketmanager.TicketManager;
import com.inet.helpdesk.core.ticketmanager.model.MutableTicketAttributes;
import com.inet.helpdesk.core.ticketmanager.model.MutableTicketData;
import com.inet.helpdesk.core.ticketmanager.model.TicketVO;
import com.inet.helpdesk.core.ticketmanager.model.TicketVOSingle;
import com.inet.helpdesk.core.ticketmanager.model.Tickets;
import com.inet.helpdesk.core.ticketmanager.model.events.domain.ChangedTicketVO;
import com.inet.helpdesk.ticketmanager.TicketManipulatorInternal;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Tells the ticket listeners (the search index, the views) of the changed link counts: each ticket whose count
 * changed is a changed ticket whose count before is the old one.
 */
public class GeneratedAttributeItilCountEventListener implements ItilLinkManager.ItilLinkChangeListener
{
    @Override
    public void dataChanged( ItilLinkManager.ItilLinkChangeEvent event )
    {
        List<ChangedTicketVO> changes = new ArrayList<>();
        for( Map.Entry<Integer, ItilLinkManager.ItilCountChange> entry : event.getChangedItils().entrySet() )
        {
            // The ticket as it is now is the after side; a ticket the system reader no longer
            // returns is skipped instead of being reported.
            TicketVO after = TicketManager.getReaderForSystem().getTicket( entry.getKey().intValue() );
            if( after == null )
            {
                continue;
            }
            MutableTicketAttributes attributes = new MutableTicketAttributes();
            after.getIncludedAttributes().forEach( attribute -> attributes.put( attribute, after.getAttribute( attribute ) ) );
            // The count is put after the copy, so it overwrites the current value: with count 3
            // now and an old count of 2, the event goes from 2 to 3.
            attributes.put( Tickets.ATTRIBUTE_ITIL_COUNT, Integer.valueOf( entry.getValue().getOldCount() ) );
            MutableTicketData data = new MutableTicketData();
            // The fields go through putValidOrDefaultValue, so the before side carries the same
            // field values as the ticket now.
            after.getIncludedFields().forEach( field -> data.putValidOrDefaultValue( field, after.getValue( field ) ) );
            changes.add( new ChangedTicketVO( TicketVOSingle.create( after.getID(), attributes, data ), after, Collections.emptySet() ) );
        }
        // One call delivers every built change to the listeners, even when the list is empty.
        TicketManipulatorInternal.fireEvents( changes );
    }
}
