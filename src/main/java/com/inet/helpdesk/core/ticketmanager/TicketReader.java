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
     * @param stepFilter which steps of a bundle are read, null for the default
     * @return a new mutable list of the steps of the ticket, empty for an unknown ticket
     */
    List<ReaStepVO> getReaStepsForTicket( int ticketId, @Nullable BundleStepsFilter stepFilter );

    /**
     * @param reaStepId the id of a rea step
     * @return the text of the step, null for an unknown step
     */
    @Nullable
    ReaStepTextVO getReaStepText( int reaStepId );

    /**
     * @param ticketId the ticket id
     * @return the ticket, null for an unknown ticket
     */
    @Nullable
    TicketVO getTicket( int ticketId );

    /**
     * @param reaStepId the id of a rea step
     * @return the step, null for an unknown step
     */
    @Nullable
    ReaStepVO getReaStep( int reaStepId );

    /**
     * @return the ticket index ("ticketsearch") that TicketSearchEngine.init builds
     */
    com.inet.search.index.IndexSearchEngine<Integer> getSearchEngine();
}
