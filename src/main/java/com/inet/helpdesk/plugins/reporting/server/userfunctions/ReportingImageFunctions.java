package com.inet.helpdesk.plugins.reporting.server.userfunctions;

import com.inet.helpdesk.core.HDLogger;
import com.inet.helpdesk.core.ticketmanager.fields.GenericFieldsManager;
import com.inet.helpdesk.core.ticketmanager.fields.priority.PriorityManager;
import com.inet.helpdesk.core.ticketmanager.fields.status.StatusManager;
import com.inet.report.formula.UserDefinedFunction;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/**
 * Gives reports the icons of ticket values as image data.
 */
public class ReportingImageFunctions implements UserDefinedFunction
{
    /** The size of the icons in reports, in pixels. */
    private static final int ICON_SIZE = 16;

    /**
     * Formula: GetStatusImage(statusId)
     * @param statusId the id of the status
     * @return the icon of the status, null if it has none
     */
    public byte[] getStatusImage( int statusId )
    {
        return getImage( StatusManager.getInstance(), statusId );
    }

    /**
     * Formula: GetPriorityImage(priorityId)
     * @param priorityId the id of the priority
     * @return the icon of the priority, null if it has none
     */
    public byte[] getPriorityImage( int priorityId )
    {
        return getImage( PriorityManager.getInstance(), priorityId );
    }

    private static byte[] getImage( GenericFieldsManager<?> manager, int id )
    {
        URL url = manager.getIcon( id, ICON_SIZE );
        if( url == null )
        {
            return null;
        }
        try( InputStream in = url.openStream() )
        {
            return in.readAllBytes();
        }
        catch( IOException e )
        {
            HDLogger.error( e );
            return null;
        }
    }
}
