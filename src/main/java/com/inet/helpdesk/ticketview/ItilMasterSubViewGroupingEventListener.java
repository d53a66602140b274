package com.inet.helpdesk.ticketview;

import com.inet.helpdesk.core.data.ItilLinkManager.ItilLinkChangeEvent;
import com.inet.helpdesk.core.data.ItilLinkManager.ItilLinkChangeListener;
import com.inet.helpdesk.core.ticketmanager.fields.GenericFieldsManager.DataChangeListener;
import com.inet.helpdesk.ticketview.subview.ItilMasterSubViewGrouping;

/**
 * Tells the grouping by ITIL masters when the ITIL types (which of them are master types, their icons) or the links
 * between master and slave tickets change, so that the clients read its sub views again.
 */
public class ItilMasterSubViewGroupingEventListener implements DataChangeListener, ItilLinkChangeListener
{
    /**
     * {@inheritDoc}
     */
    @Override
    public void cacheUpdated()
    {
        ItilMasterSubViewGrouping.INSTANCE.incMetaDataVersion();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void dataChanged( ItilLinkChangeEvent event )
    {
        ItilMasterSubViewGrouping.INSTANCE.incMetaDataVersion();
    }
}
