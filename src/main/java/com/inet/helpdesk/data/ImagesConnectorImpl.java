package com.inet.helpdesk.data;

import java.net.URL;

import com.inet.helpdesk.core.data.ImagesConnector;
import com.inet.helpdesk.core.ticketmanager.fields.GenericFieldsManager;
import com.inet.helpdesk.core.ticketmanager.fields.classification.ClassificationManager;
import com.inet.helpdesk.core.ticketmanager.fields.itil.ItilManager;
import com.inet.helpdesk.core.ticketmanager.fields.priority.PriorityManager;
import com.inet.helpdesk.core.ticketmanager.fields.status.StatusManager;
import com.inet.helpdesk.core.utils.TicketValuesImageResolver;
import com.inet.http.utils.MimeTypes;

/**
 * The images of the server: the bundled images below "/com/inet/helpdesk/images/" (with the
 * variants "@2x" for sizes up to 32 and "@3x" above, where they exist), and the uploaded icons of
 * the ticket values, kept by {@link TicketValuesImageResolver} under "data/&lt;type id&gt;/&lt;id&gt;".
 */
public class ImagesConnectorImpl implements ImagesConnector
{
    /** The folder of the bundled images. */
    private static final String IMAGE_FOLDER = "/com/inet/helpdesk/images/";

    /** The prefix of the paths of uploaded icons. */
    private static final String DATA_PREFIX  = "data/";

    /**
     * {@inheritDoc}
     */
    @Override
    public URL resolveImageURL( String path, int size )
    {
        if( path == null || path.isEmpty() || path.contains( ".." ) || path.contains( "\\" ) )
        {
            return null;
        }
        if( path.startsWith( DATA_PREFIX ) )
        {
            return TicketValuesImageResolver.getInstance().resolveDataImage( path, size );
        }
        if( size > 16 )
        {
            int dot = path.lastIndexOf( '.' );
            String scale = size <= 32 ? "@2x" : "@3x";
            URL scaled = getClass().getResource( IMAGE_FOLDER + ( dot > 0 ? path.substring( 0, dot ) + scale + path.substring( dot ) : path + scale ) );
            if( scaled != null )
            {
                return scaled;
            }
        }
        return getClass().getResource( IMAGE_FOLDER + path );
    }

    /**
     * The uploaded icon of the value; else, for a status (type 0), priority (2), classification (3)
     * or ITIL type (7), the bundled image that the value names.
     */
    @Override
    public URL getDataImage( int typeID, String key, int size )
    {
        URL url = resolveImageURL( DATA_PREFIX + typeID + "/" + key, size );
        if( url != null )
        {
            return url;
        }
        GenericFieldsManager<?> manager;
        switch( typeID )
        {
            case 0:
                manager = StatusManager.getInstance();
                break;
            case 2:
                manager = PriorityManager.getInstance();
                break;
            case 3:
                manager = ClassificationManager.getInstance();
                break;
            case 7:
                manager = ItilManager.getInstance();
                break;
            default:
                return null;
        }
        try
        {
            return manager.getIcon( Integer.parseInt( key ), size );
        }
        catch( NumberFormatException e )
        {
            return null;
        }
    }

    /**
     * The bundled image "mimetypes/&lt;type&gt;_&lt;subtype&gt;.png", else "mimetypes/&lt;type&gt;.png".
     */
    @Override
    public URL getMimetypeImage( String mimeType, int size )
    {
        if( mimeType == null )
        {
            return null;
        }
        String type = mimeType.toLowerCase().trim();
        int semicolon = type.indexOf( ';' );
        if( semicolon >= 0 )
        {
            type = type.substring( 0, semicolon ).trim();
        }
        URL url = resolveImageURL( "mimetypes/" + type.replace( '/', '_' ) + ".png", size );
        int slash = type.indexOf( '/' );
        if( url == null && slash > 0 )
        {
            url = resolveImageURL( "mimetypes/" + type.substring( 0, slash ) + ".png", size );
        }
        return url;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public URL getMimetypeImageByFileName( String fileName, int size )
    {
        return getMimetypeImage( MimeTypes.getMimeType( fileName ), size );
    }

    /**
     * The bundled image "devicetypes/&lt;id&gt;.png".
     */
    @Override
    public URL getDeviceTypeImage( int deviceTypeID, int size )
    {
        return resolveImageURL( "devicetypes/" + deviceTypeID + ".png", size );
    }

    /**
     * The bundled image "fieldtypes/&lt;name&gt;.png".
     */
    @Override
    public URL getFieldTypeImage( String fieldType, int size )
    {
        return fieldType == null || fieldType.contains( "/" ) ? null : resolveImageURL( "fieldtypes/" + fieldType.toLowerCase() + ".png", size );
    }
}
