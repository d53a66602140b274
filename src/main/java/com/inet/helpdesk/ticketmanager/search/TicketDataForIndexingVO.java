package com.inet.helpdesk.ticketmanager.search;

import com.inet.helpdesk.core.ticketmanager.model.ReaStepTextVO;
import com.inet.helpdesk.core.ticketmanager.model.TicketVO;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A ticket with the texts of its steps, as the search index takes it.
 */
public class TicketDataForIndexingVO
{
    private final TicketVO                  ticket;

    private final Collection<ReaStepTextVO> stepTexts;

    /**
     * @param ticket the ticket
     * @param stepTexts the texts of its steps that are indexed
     */
    public TicketDataForIndexingVO( @Nonnull TicketVO ticket, @Nonnull Collection<ReaStepTextVO> stepTexts )
    {
        this.ticket = ticket;
        this.stepTexts = Collections.unmodifiableCollection( new ArrayList<>( stepTexts ) );
    }

    /**
     * @return the ticket
     */
    @Nonnull
    public TicketVO getTicket()
    {
        return ticket;
    }

    /**
     * @return the texts of its steps
     */
    @Nonnull
    public Collection<ReaStepTextVO> getReaStepTexts()
    {
        return stepTexts;
    }

    /**
     * The data of one ticket before and after a change.
     */
    public static class TicketDataForIndexingVOPair
    {
        private final TicketDataForIndexingVO before;

        private final TicketDataForIndexingVO after;

        /**
         * @param before the data before, null for a new ticket
         * @param after the data after, null for a deleted ticket
         */
        public TicketDataForIndexingVOPair( @Nullable TicketDataForIndexingVO before, @Nullable TicketDataForIndexingVO after )
        {
            this.before = before;
            this.after = after;
        }
    }
}
