package com.inet.helpdesk.servlets.rpc;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

import javax.annotation.Nonnull;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import com.inet.helpdesk.core.data.ImagesConnector;
import com.inet.http.PluginServlet;
import com.inet.plugin.ServerPluginManager;

/**
 * Gives the clients of the JSON RPC the images that the answers name: <code>GET /rpcimages/&lt;image path&gt;</code>
 * with an optional <code>size</code> (pixels, default 16) answers the image that the registered
 * {@link ImagesConnector} resolves the path to, a bundled image such as "resources_16.gif" or an uploaded icon
 * "data/&lt;type id&gt;/&lt;id&gt;"; 404 if it resolves none.
 */
public class RpcImagesServlet extends HttpServlet implements PluginServlet
{
    private static final long serialVersionUID = 1L;

    /**
     * @return /rpcimages
     */
    @Override
    @Nonnull
    public String getPathSpec()
    {
        return "/rpcimages";
    }

    /**
     * Writes the image the path names.
     */
    @Override
    protected void doGet( HttpServletRequest req, HttpServletResponse resp ) throws IOException
    {
        String path = req.getPathInfo() == null ? "" : req.getPathInfo().substring( 1 );
        int size = 16;
        try
        {
            if( req.getParameter( "size" ) != null )
            {
                size = Integer.parseInt( req.getParameter( "size" ) );
            }
        }
        catch( NumberFormatException e )
        {
            resp.sendError( HttpServletResponse.SC_BAD_REQUEST, "The size must be a number" );
            return;
        }
        URL url = ServerPluginManager.getInstance().getSingleInstance( ImagesConnector.class ).resolveImageURL( path, size );
        if( url == null )
        {
            resp.sendError( HttpServletResponse.SC_NOT_FOUND, "No image " + path );
            return;
        }
        URLConnection connection = url.openConnection();
        String contentType = URLConnection.guessContentTypeFromName( url.getPath() );
        resp.setContentType( contentType != null ? contentType : "application/octet-stream" );
        try( InputStream in = connection.getInputStream(); OutputStream out = resp.getOutputStream() )
        {
            in.transferTo( out );
        }
    }
}
