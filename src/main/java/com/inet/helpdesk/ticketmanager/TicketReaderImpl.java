package com.inet.helpdesk.ticketmanager;

import com.inet.helpdesk.core.ticketmanager.TicketReaderForSystem;
import com.inet.helpdesk.core.ticketmanager.model.BundleStepsFilter;
import com.inet.helpdesk.core.ticketmanager.model.ReaStepTextVO;
import com.inet.helpdesk.core.ticketmanager.model.ReaStepVO;
import com.inet.helpdesk.core.ticketmanager.model.TicketPermissionContext;
import com.inet.helpdesk.core.ticketmanager.model.TicketVO;
import com.inet.helpdesk.core.ticketmanager.model.TicketVOSingle;
import com.inet.helpdesk.core.ticketmanager.model.TicketVOSlaveForEnduser;
import com.inet.helpdesk.ticketmanager.dao.TicketReadDAO;
import com.inet.helpdesk.ticketmanager.search.TicketSearchDataCache;
import com.inet.helpdesk.ticketmanager.search.TicketSearchEngine;
import com.inet.search.index.IndexSearchEngine;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.annotation.Nullable;

/**
 * The reader of the ticket manager for the server's own work: reads through the {@link TicketReadDAO} without any
 * permission check.
 */
public class TicketReaderImpl implements TicketReaderForSystem
{
    private final TicketReadDAO dao;

    private final TicketSearchEngine searchEngine        = new TicketSearchEngine();

    private final AtomicBoolean      searchEngineStarted = new AtomicBoolean();

    /**
     * @param dao the access to the database
     */
    public TicketReaderImpl( TicketReadDAO dao )
    {
        this.dao = dao;
    }

    /**
     * @return the access to the database
     */
    public TicketReadDAO getDAO()
    {
        return dao;
    }

    @Override
    public TicketVOSingle getTicket( int ticketId )
    {
        return dao.getTicket( ticketId );
    }

    /**
     * Reads a ticket in the form a user with the given permissions sees it: a slave of a bundle that the user sees only
     * as an end user shows the values of its master where the fields say so.
     *
     * @param ticketId the ticket id
     * @param context the permissions of the user on the ticket, null for none
     * @return the ticket, null if there is none
     */
    @Nullable
    public TicketVO getTicket( int ticketId, @Nullable TicketPermissionContext context )
    {
        TicketVOSingle ticket = dao.getTicket( ticketId );
        if( ticket != null && context != null && context.hasEnduserAccessToTicket() && ticket.isSlaveInBundle() )
        {
            TicketVOSingle master = dao.getTicket( ticket.getBundleID() );
            if( master != null )
            {
                return TicketVOSlaveForEnduser.create( ticket, master );
            }
        }
        return ticket;
    }

    @Override
    public ReaStepVO getReaStep( int reaStepId )
    {
        return dao.getReaStep( reaStepId );
    }

    @Override
    public List<ReaStepVO> getReaStepsForTicket( int ticketId, @Nullable BundleStepsFilter stepFilter )
    {
        return dao.getReaStepsForTicket( ticketId, stepFilter );
    }

    @Override
    public ReaStepTextVO getReaStepText( int reaStepId )
    {
        return dao.getReaStepText( reaStepId );
    }

    @Override
    public List<TicketVOSingle> getTicketsInBundle( int ticketId, boolean includeMaster )
    {
        List<TicketVOSingle> result = new ArrayList<>();
        TicketVOSingle ticket = dao.getTicket( ticketId );
        if( ticket == null || ticket.isUnbundled() )
        {
            return result;
        }
        List<Integer> ids = dao.getTicketIDsForBundleID( ticket.getBundleID() );
        for( Integer id : ids.subList( 1, ids.size() ) )
        {
            TicketVOSingle slave = dao.getTicket( id.intValue() );
            if( slave != null )
            {
                result.add( slave );
            }
        }
        if( includeMaster )
        {
            TicketVOSingle master = dao.getTicket( ticket.getBundleID() );
            if( master != null )
            {
                result.add( master );
            }
        }
        return result;
    }

    /**
     * {@inheritDoc} The index is built from the ticket tables on the first call.
     */
    @Override
    public IndexSearchEngine<Integer> getSearchEngine()
    {
        if( searchEngineStarted.compareAndSet( false, true ) )
        {
            TicketSearchDataCache.initSearchEngine( searchEngine, dao );
        }
        return searchEngine.getSearchEngine();
    }
}
