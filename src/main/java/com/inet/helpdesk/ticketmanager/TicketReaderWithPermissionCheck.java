/*
 * Serves ticket reads for the current user by asking TicketPermissionCheckerImpl before each read
 * and then delegating to TicketReaderImpl, which reads without checks. A read that fails the check
 * yields null for a single object and an empty list for steps, not an exception.
 */
package com.inet.helpdesk.ticketmanager;

import com.inet.helpdesk.core.ticketmanager.TicketReader;
import com.inet.helpdesk.core.ticketmanager.model.BundleStepsFilter;
import com.inet.helpdesk.core.ticketmanager.model.ReaStepTextVO;
import com.inet.helpdesk.core.ticketmanager.model.ReaStepVO;
import com.inet.helpdesk.core.ticketmanager.model.TicketPermissionContext;
import com.inet.helpdesk.core.ticketmanager.model.TicketVO;
import com.inet.helpdesk.ticketmanager.access.TicketPermissionCheckerImpl;
import com.inet.search.index.IndexSearchEngine;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

/**
 * The reader of the ticket manager for the current user: it hands out only what the user may read, and tickets in
 * the form the user sees them.
 */
public class TicketReaderWithPermissionCheck implements TicketReader
{
    private final TicketReaderImpl            reader;

    private final TicketPermissionCheckerImpl permissionChecker;

    /**
     * @param reader the reader without checks
     * @param permissionChecker the permission checker
     */
    public TicketReaderWithPermissionCheck( TicketReaderImpl reader, TicketPermissionCheckerImpl permissionChecker )
    {
        this.reader = reader;
        this.permissionChecker = permissionChecker;
    }

    @Override
    public TicketVO getTicket( int ticketId )
    {
        // The context is null when the ticket does not exist, so a missing ticket and a forbidden
        // one both give null.
        TicketPermissionContext context = permissionChecker.getTicketPermissionInfo( ticketId );
        if( context == null || !context.hasAnyAccessToTicket() )
        {
            return null;
        }
        // Passing the context lets a bundle slave seen with end user access show its master's
        // values.
        return reader.getTicket( ticketId, context );
    }

    @Override
    public ReaStepVO getReaStep( int reaStepId )
    {
        // The check loads the step itself, so an unknown id gives null without reaching the second
        // read.
        return permissionChecker.checkCurrentUserCanReadReaStep( reaStepId ) ? reader.getReaStep( reaStepId ) : null;
    }

    @Override
    public List<ReaStepVO> getReaStepsForTicket( int ticketId, @Nullable BundleStepsFilter stepFilter )
    {
        if( !permissionChecker.checkCurrentUserCanReadTicket( ticketId ) )
        {
            return new ArrayList<>();
        }
        List<ReaStepVO> steps = reader.getReaStepsForTicket( ticketId, stepFilter );
        // Each step is judged by the ticket in its getOrgBunID, so steps of an internal action
        // drop out for a user with only end user access; this edits the list the reader returned.
        steps.removeIf( step -> !permissionChecker.canReadReaStep( step ) );
        return steps;
    }

    @Override
    public ReaStepTextVO getReaStepText( int reaStepId )
    {
        return permissionChecker.checkCurrentUserCanReadReaStep( reaStepId ) ? reader.getReaStepText( reaStepId ) : null;
    }

    @Override
    public IndexSearchEngine<Integer> getSearchEngine()
    {
        return reader.getSearchEngine();
    }
}
