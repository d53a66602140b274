package com.inet.helpdesk.core.ticketmanager.fields.priority;

import com.inet.helpdesk.core.ticketmanager.fields.GenericFieldsManager;

import java.net.URL;

/**
 * The priorities of tickets, stored in tblPrioritaeten; a higher id is a higher priority.
 */
public class PriorityManager extends GenericFieldsManager<PriorityVO>
{
    private static final PriorityManager MANAGER = new PriorityManager();

    private PriorityManager()
    {
        super( PriorityVO.class, "tblPrioritaeten" );
    }

    /**
     * @return the instance
     */
    public static PriorityManager getInstance()
    {
        return MANAGER;
    }

    @Override
    public URL getIcon( int id, int size )
    {
        PriorityVO priority = get( id );
        return priority == null ? null : resolveImageURL( priority.getImageName(), size );
    }
}
