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
        return getIcon( id, size, false );
    }

    /**
     * @param id the id of a priority
     * @param size the size of the icon in pixels
     * @param onlyActiveEntries whether a priority marked as deleted gives no icon
     * @return the icon of the priority, null if it has none
     */
    public URL getIcon( int id, int size, boolean onlyActiveEntries )
    {
        PriorityVO priority = get( id );
        return priority == null || ( onlyActiveEntries && priority.isDeleted() ) ? null : resolveImageURL( priority.getImageName(), size );
    }
}
