package com.inet.helpdesk.plugins.reporting.server.userfunctions;

import com.inet.helpdesk.core.ticketmanager.TicketManager;
import com.inet.helpdesk.core.ticketmanager.model.ReaStepVO;
import com.inet.report.formula.UserDefinedFunction;

/**
 * Gives reports the parts of tickets that depend on the current user.
 */
public class ReportingTicketFunctions implements UserDefinedFunction
{
    /**
     * Formula: GetReaStepIDs(ticketId)
     * @param ticketId the id of the ticket
     * @return the ids of the rea steps of the ticket that the current user may read, in the order of the ticket;
     *         empty for an unknown ticket
     */
    public Integer[] getReaStepIDs( int ticketId )
    {
        return TicketManager.getReader().getReaStepsForTicket( ticketId, null ).stream().map( ReaStepVO::getID )
                            .toArray( Integer[]::new );
    }
}
