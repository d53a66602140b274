package com.inet.helpdesk.core.ticketmanager;

import com.inet.helpdesk.core.ticketmanager.model.BundleStepsFilter;
import com.inet.helpdesk.core.ticketmanager.model.ReaStepTextVO;
import com.inet.helpdesk.core.ticketmanager.model.ReaStepVO;
import com.inet.helpdesk.core.ticketmanager.model.TicketVO;

import java.util.List;

import javax.annotation.Nullable;

/**
 * Reads tickets and their rea steps.
 */
public interface TicketReader
{
    /**
     * @param ticketId the ticket id
     * @return the ticket, null for an unknown ticket (or, for a reader that checks permissions, one the current user may
     *         not read)
     */
    @Nullable
    TicketVO getTicket( int ticketId );

    /**
     * @param reaStepId the id of a rea step
     * @return the step, null for an unknown step (or one the current user may not read)
     */
    @Nullable
    ReaStepVO getReaStep( int reaStepId );

    /**
     * @param ticketId the ticket id
     * @param stepFilter which steps of a bundle are read, null for the default
     * @return a new mutable list of the steps of the ticket, empty for an unknown ticket
     */
    List<ReaStepVO> getReaStepsForTicket( int ticketId, @Nullable BundleStepsFilter stepFilter );

    /**
     * The steps of the ticket with the default filter.
     *
     * @param ticketId the ticket id
     * @return a new mutable list of the steps of the ticket, empty for an unknown ticket
     */
    default List<ReaStepVO> getReaStepsForTicket( int ticketId )
    {
        return getReaStepsForTicket( ticketId, null );
    }

    /**
     * @param reaStepId the id of a rea step
     * @return the text of the step, null for an unknown step
     */
    @Nullable
    ReaStepTextVO getReaStepText( int reaStepId );

    /**
     * @return the ticket index ("ticketsearch") that TicketSearchEngine.init builds
     */
    com.inet.search.index.IndexSearchEngine<Integer> getSearchEngine();
}
