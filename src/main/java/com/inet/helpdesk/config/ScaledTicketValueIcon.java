/*
 * Service method that returns a ticket value icon as a data URL. If the request carries a base64
 * data URL, it is decoded, scaled to the requested size by ImageScaler and returned labelled as
 * PNG. Otherwise the additional values typeId and id select a stored icon from the priority,
 * classification, status or ITIL manager, with the ImagesConnector as fallback, and its bytes are
 * encoded with their content type. Any failure is logged and gives a response with null data and
 * scaled false.
 */
package com.inet.helpdesk.config;

import com.inet.helpdesk.core.HDLogger;
import com.inet.helpdesk.core.data.ImagesConnector;
import com.inet.helpdesk.core.ticketmanager.fields.classification.ClassificationManager;
import com.inet.helpdesk.core.ticketmanager.fields.itil.ItilManager;
import com.inet.helpdesk.core.ticketmanager.fields.priority.PriorityManager;
import com.inet.helpdesk.core.ticketmanager.fields.status.StatusManager;
import com.inet.http.utils.MimeTypes;
import com.inet.lib.io.FastByteArrayInputStream;
import com.inet.lib.util.IOFunctions;
import com.inet.lib.util.StringFunctions;
import com.inet.plugin.ServerPluginManager;
import com.inet.plugin.image.ImageScaler;
import com.inet.remote.gui.angular.ServiceMethod;

import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Base64;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Scales the given uploaded or stored ticket value icon to the given size.
 *
 */
public class ScaledTicketValueIcon extends ServiceMethod<ScaledTicketValueIconRequestData, ScaledTicketValueIconResponseData>
{
    @Override
    public String getMethodName() {
        // This name has to match the loader name the client uses. TicketValueIconConfigProperty
        // registers the same string.
        return "getScaledTicketValueIcon";
    }
    
    /**
     * {@inheritDoc}
     */
    @SuppressFBWarnings(value = "URLCONNECTION_SSRF_FD", justification = "Only hard coded URLs are opened.")
    @Override
    public ScaledTicketValueIconResponseData invoke(HttpServletRequest req, HttpServletResponse res, ScaledTicketValueIconRequestData input)
    {
        try
        {
            String base64Image = input.getBase64Image();
            if( !StringFunctions.isEmpty( base64Image ))
            {
                // Both the prefix check and the later protocol check reject anything but a data:
                // URL, so this branch reads only inline image bytes.
                if( !base64Image.regionMatches( true, 0, "data:", 0, 5 ) )
                {
                    throw new IllegalArgumentException( "Unsupported image source" );
                }
                URL imgUrl = new URL( base64Image );
                if( !"data".equalsIgnoreCase( imgUrl.getProtocol() ) )
                {
                    throw new IllegalArgumentException( "Unsupported image source" );
                }
                try (InputStream in = imgUrl.openStream() )
                {

                    // The whole upload is read into memory before scaling.
                    ImageScaler.ImageScalerResult result = ImageScaler.scale(new FastByteArrayInputStream(IOFunctions.readBytes(in)), input.getSize());
                    String base64string = "data:image/png;base64," + Base64.getEncoder().encodeToString(result.getImageData());
                    return new ScaledTicketValueIconResponseData( base64string, result.isScaled() );
                }
            }
            
            // Both values arrive as strings. A missing key or non-numeric text throws, and the
            // catch block then returns the empty response.
            int typeId = Integer.parseInt( (String)input.getAdditionalValues().get( "typeId" ) );
            int id = Integer.parseInt( (String)input.getAdditionalValues().get( "id" ) );
            URL icon = null;
            
            // Each typeId matches at most one of these checks. Any other id leaves icon null.
            if(typeId == 2)
            {
                icon = PriorityManager.getInstance().getIcon( id, input.getSize(), false);
            }
            if(typeId == 3)
            {
                icon = ClassificationManager.getInstance().getIcon( id, input.getSize());
            }
            if(typeId == 0)
            {
                icon = StatusManager.getInstance().getIcon( id, input.getSize());
            }
            if(typeId == 7)
            {
                icon = ItilManager.getInstance().getIcon(id, input.getSize());
            }
            // When a manager returns no icon, or the type is not handled above, the generic image
            // store is asked for the same type and id.
            if(icon == null)
            {
                // Imagesconnector is currently a single instance
                ImagesConnector imagesConnector = ServerPluginManager.getInstance().getSingleInstance(ImagesConnector.class);
                icon = imagesConnector.getDataImage( typeId, String.valueOf( id ), input.getSize() );
            }
    
            if(icon != null)
            {
                URLConnection connection = icon.openConnection();
                try (InputStream in = connection.getInputStream() )
                {
                    byte[] bytes = IOFunctions.readBytes( in );
                    // The content type falls back from the connection header, to a guess from the
                    // file name, to image/unknown. This way the data URL always carries a media
                    // type.
                    String contentType = connection.getContentType();
                    if(contentType == null && icon.getFile() != null)
                    {
                        contentType = MimeTypes.getMimeType(icon.getFile());
                    }
                    if(contentType == null)
                    {
                        contentType = "image/unknown";
                    }
                    String base64string = "data:" + contentType + ";base64," + Base64.getEncoder().encodeToString(bytes);
                    // Scaled is reported only when the icon URL's fragment is exactly "scaled".
                    return new ScaledTicketValueIconResponseData( base64string, "scaled".equals( icon.getRef() ) );
                }
            }    

        }
        catch(Throwable t)
        {
            // Throwable is caught so that errors from parsing, scaling or I/O produce the empty
            // response instead of propagating.
            HDLogger.error( t );
        }

        // Reached after a failure or when no icon was found at all.
        return new ScaledTicketValueIconResponseData(null, false);
    }

    @Override
    public short getMethodType() {
        return 1;
    }
}
