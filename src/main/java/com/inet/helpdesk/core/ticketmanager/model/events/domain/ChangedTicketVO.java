package com.inet.helpdesk.core.ticketmanager.model.events.domain;

import com.inet.helpdesk.core.ticketmanager.model.TicketVO;

import java.util.Set;

import javax.annotation.Nullable;

/**
 * The change of one ticket: the ticket before and after, and the steps the change touched.
 */
public class ChangedTicketVO
{
    private final TicketVO     before;

    private final TicketVO     after;

    private final Set<Integer> affectedReaStepIDs;

    /**
     * @param before the ticket before, null for a new ticket
     * @param after the ticket after, null for a deleted ticket
     * @param affectedReaStepIDs the ids of the added or changed steps; null if any step may be affected
     */
    public ChangedTicketVO( @Nullable TicketVO before, @Nullable TicketVO after, @Nullable Set<Integer> affectedReaStepIDs )
    {
        this.before = before;
        this.after = after;
        this.affectedReaStepIDs = affectedReaStepIDs;
    }

    /**
     * @return the ticket before the change, null for a new ticket
     */
    @Nullable
    public TicketVO getTicketBefore()
    {
        return before;
    }

    /**
     * @return the ticket after the change, null for a deleted ticket
     */
    @Nullable
    public TicketVO getTicketAfter()
    {
        return after;
    }

    /**
     * @return the id of the ticket
     */
    public int getTicketID()
    {
        return after != null ? after.getID() : before.getID();
    }

    @Override
    public String toString()
    {
        return "ChangedTicket " + getTicketID() + " steps=" + affectedReaStepIDs;
    }
}
