/*
 * Serves images under /images. service strips the leading slash from the path info and reads an
 * optional size parameter. It then picks a handler by path prefix: data, splash, device type,
 * mimetype, mimetype-by-name or field type. Any other path is resolved as a plain image name
 * through the ImagesConnector. Every branch either builds a URL and hands it to
 * serveStaticContent, which honours If-Modified-Since and sets an Expires header, or falls back to
 * a cached transparent PNG when no URL is found. Data, device type and field type images require a
 * login first.
 */
package com.inet.helpdesk.servlets;

import com.inet.authentication.base.LoginManager;
import com.inet.config.ConfigValue;
import com.inet.helpdesk.config.AppDataLocation;
import com.inet.helpdesk.config.HDConfigKeys;
import com.inet.helpdesk.core.HDLogger;
import com.inet.helpdesk.core.data.ImagesConnector;
import com.inet.http.PluginServlet;
import com.inet.http.error.ServletErrorHandler;
import com.inet.http.utils.MimeTypes;
import com.inet.lib.util.StringFunctions;
import com.inet.plugin.ServerPluginManager;
import com.inet.shared.servlet.ServletUtils;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.nio.file.Path;
import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;
import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;
import javax.imageio.ImageIO;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Provides an unified access to static and some dynamic images
 */
public class ImagesServlet extends HttpServlet implements PluginServlet
{

    /**
     * Configured splash file name; serveSplashImage resolves it under the client image directory
     * on each request.
     */
    private static final ConfigValue<String> SPLASHSCREEN = new ConfigValue<>( HDConfigKeys.SPLASH_FILE );

    private static final String PATH_SPLASH = "splash/";

    private static final String PATH_DATA = "data/";

    private static final String PATH_DEVICETYPE = "devicetype/";

    private static final String PATH_MIMETYPE = "mimetype/";

    private static final String PATH_MIMETYPE_BY_NAME = "mimetypebyname/";

    private static final String PATH_FIELDTYPE = "fieldtype/";

    /**
     * Cache of generated transparent PNG bytes, keyed by "<width>x<height>" such as "16x16" and
     * filled lazily by serveEmptyImage. A failed encoding stores an empty array, so the write is
     * not retried for that size.
     */
    private static HashMap<String, byte[]> EMPTY_IMAGES = new HashMap<>();

    /**
     * Filled on first use by getImagesConnector; the data, device type, field type and splash
     * handlers look the connector up themselves instead of using this field.
     */
    private ImagesConnector imagesConnector;

    /**
     * @return /images
     */
    @Override
    @Nonnull
    public String getPathSpec()
    {
        return "/images";
    }

    /**
     * Sends the requested images to the client
     */
    @Override
    public void service( HttpServletRequest request, HttpServletResponse response ) throws ServletException, IOException
    {
        // Set to 200 up front; serveStaticContent may later turn it into 304, and the error
        // helpers may replace it.
        response.setStatus( HttpServletResponse.SC_OK );
        // A request to "/images" itself has no path info and falls through to the connector lookup
        // with an empty name.
        String path = request.getPathInfo() == null ? "" : request.getPathInfo();

        if( path.startsWith( "/" ) )
        {
            path = path.substring( 1 );
        }

        // default size
        int size = 16;
        String sizeParameter = request.getParameter( "size" );
        if( !StringFunctions.isEmpty( sizeParameter ) )
        {
            try
            {
                // A non-numeric value keeps the default: "size=32" gives 32, "size=abc" gives 16.
                size = Integer.parseInt( sizeParameter );
            }
            catch( NumberFormatException e )
            {
                // ignore this, use default size
            }
        }

        // The first matching prefix wins. Each handler strips its own prefix again, so the full
        // path is passed on.
        if( path.startsWith( PATH_DATA ) )
        {
            serveDataImage( path, request, response, size );
        }
        else if( path.startsWith( PATH_SPLASH ) )
        {
            serveSplashImage( request, response, size );
        }
        else if( path.startsWith( PATH_DEVICETYPE ) )
        {
            serveDeviceTypeImage( path, request, response, size );
        }
        else if( path.startsWith( PATH_MIMETYPE ) )
        {
            // "mimetypebyname/" does not start with "mimetype/" because the slash follows
            // "mimetype" there, so the two branches never shadow each other.
            serveMimetypeImage( path, request, response, false, size );
        }
        else if( path.startsWith( PATH_MIMETYPE_BY_NAME ) )
        {
            serveMimetypeImage( path, request, response, true, size );
        }
        else if( path.startsWith( PATH_FIELDTYPE ) )
        {
            serveFieldTypeImage( path, request, response, size);
        }
        else
        {
            // For example, "/images/foo.png" resolves "foo.png" at the requested size and is
            // served with long-lived caching.
            URL urlToServe = getImagesConnector().resolveImageURL( path, size );
            serveStaticContent( urlToServe, path, request, response, true );
        }
    }

    /**
     * @return the {@link ImagesConnector}
     */
    private ImagesConnector getImagesConnector()
    {
        // The connector is fetched from the plugin manager on the first call and reused
        // afterwards.
        if( imagesConnector == null )
        {
            imagesConnector = ServerPluginManager.getInstance().getSingleInstance( ImagesConnector.class );
        }
        return imagesConnector;
    }

    private void serveMimetypeImage( String path,
                                     HttpServletRequest request,
                                     HttpServletResponse response,
                                     boolean determineByExtension,
                                     int size )
    {
        // For example, "mimetypebyname/report.pdf" looks up "report.pdf" by its file name, while
        // "mimetype/application/pdf" looks up the type string "application/pdf".
        path = determineByExtension ? path.substring( PATH_MIMETYPE_BY_NAME.length() )
                                    : path.substring( PATH_MIMETYPE.length() );

        ImagesConnector imagesConnector = getImagesConnector();
        URL urlToServe = determineByExtension ? imagesConnector.getMimetypeImageByFileName( path, size )
                                              : imagesConnector.getMimetypeImage( path, size );
        // An unknown type yields the 16x16 transparent placeholder rather than an error, so image
        // tags in pages still render.
        if( urlToServe == null )
        {
            serveEmptyImage( request, response );
        }
        else
        {
            serveStaticContent( urlToServe, urlToServe.getFile(), request, response, true );
        }
    }

    private void serveDataImage( String path,
                                 HttpServletRequest request,
                                 HttpServletResponse response,
                                 int size )
    {
        // When forceLogin returns false, the method stops without writing any image.
        if( !LoginManager.forceLogin( request, response ) )
        {
            return;
        }

        ServerPluginManager serverPluginManager = ServerPluginManager.getInstance();
        ImagesConnector imagesConnector = serverPluginManager.getSingleInstance( ImagesConnector.class );

        // The remainder is "<typeID>/<key>", and the key may itself contain slashes. For example,
        // "5/a/b.png" gives type 5 and key "a/b.png". A path of just "data/" gives typeID -1 and
        // key "". A non-numeric first segment gets the placeholder image.
        path = path.substring( PATH_DATA.length() );
        String[] parts = path.split( "/" );
        int typeID = -1;
        if( !StringFunctions.isEmpty( parts[0] ) )
        {
            try
            {
                typeID = Integer.parseInt( parts[0] );
            }
            catch( NumberFormatException e )
            {
                serveEmptyImage( request, response );
                return;
            }
        }
        StringBuilder b = new StringBuilder();
        // String.split drops trailing empty strings, so "5/a/" yields key "a" and "5" yields key
        // "", since only one part exists.
        if( parts.length > 1 )
        {
            for( int i = 1; i < parts.length; i++ )
            {
                if( i > 1 )
                {
                    b.append( '/' );
                }
                b.append( parts[i] );
            }
        }
        String key = b.toString();

        // The data type, key and size are passed unchanged; a null URL gets the placeholder image.
        URL urlToServe = imagesConnector.getDataImage( typeID, key, size );
        if( urlToServe == null )
        {
            serveEmptyImage( request, response );
        }
        else
        {
            serveStaticContent( urlToServe, urlToServe.getFile(), request, response, true );
        }
    }

    private void serveDeviceTypeImage( String path,
                                       HttpServletRequest request,
                                       HttpServletResponse response,
                                       int size )
    {
        if( !LoginManager.forceLogin( request, response ) )
        {
            return;
        }

        ServerPluginManager serverPluginManager = ServerPluginManager.getInstance();
        ImagesConnector imagesConnector = serverPluginManager.getSingleInstance( ImagesConnector.class );

        path = path.substring( PATH_DEVICETYPE.length() );
        URL urlToServe = null;
        try
        {
            // An empty or non-numeric remainder such as "devicetype/abc" leaves the URL null, so
            // the placeholder is served.
            int deviceTypeID = Integer.parseInt( path );
            urlToServe = imagesConnector.getDeviceTypeImage( deviceTypeID, size );
        }
        catch( NumberFormatException e )
        {
            // not found
        }
        if( urlToServe == null )
        {
            serveEmptyImage( request, response );
        }
        else
        {
            serveStaticContent( urlToServe, urlToServe.getFile(), request, response, true );
        }
    }

    private void serveFieldTypeImage( String path,
                                      HttpServletRequest request,
                                      HttpServletResponse response,
                                      int size )
    {
        if( !LoginManager.forceLogin( request, response ) )
        {
            return;
        }

        ServerPluginManager serverPluginManager = ServerPluginManager.getInstance();
        ImagesConnector imagesConnector = serverPluginManager.getSingleInstance( ImagesConnector.class );

        // Unlike device types, the field type key is the raw remainder and is not parsed as a
        // number.
        path = path.substring( PATH_FIELDTYPE.length() );
        URL urlToServe = null;
        urlToServe = imagesConnector.getFieldTypeImage( path, size );
        if( urlToServe == null )
        {
            serveEmptyImage( request, response );
        }
        else
        {
            serveStaticContent( urlToServe, urlToServe.getFile(), request, response, true );
        }
    }


    /**
     * Uses the configured splash file when it exists as a regular file, otherwise the connector's
     * "hd_start.jpg". It is served with caching off, so Expires is only 30 seconds ahead and a
     * changed splash shows up quickly. A MalformedURLException is swallowed, and no body is
     * written in that case.
     */
    private void serveSplashImage( HttpServletRequest request, HttpServletResponse response, int size )
    {
        String splash = SPLASHSCREEN.get();

        Path imageDir = AppDataLocation.getClientImageFilePath( splash );

        try
        {
            URL urlToServe;
            File file = imageDir.toFile();
            if( file.isFile() )
            {
                urlToServe = file.toURI().toURL();
            }
            else
            {
                ServerPluginManager serverPluginManager = ServerPluginManager.getInstance();
                ImagesConnector imagesConnector = serverPluginManager.getSingleInstance( ImagesConnector.class );
                urlToServe = imagesConnector.resolveImageURL( "hd_start.jpg", size );
            }
            serveStaticContent( urlToServe, urlToServe.getFile(), request, response, false );
        }
        catch( MalformedURLException e )
        {
            // ignore
        }
    }

    private void serveEmptyImage( HttpServletRequest request, HttpServletResponse response )
    {
        serveEmptyImage( request, response, 16, 16 );
    }

    /**
     * Looks up or creates the cached transparent PNG for the given size, then sends it as
     * image/png. The Expires header is set one day ahead: 1000 * 60 * 60 * 24 = 86,400,000 ms.
     */
    private void serveEmptyImage( HttpServletRequest request, HttpServletResponse response, int width, int height )
    {
        byte[] emptyImg = new byte[0];
        synchronized (this)
        {
            // The cache lookup and insert both run under the same lock, so each size is encoded at
            // most once.
            String key = width + "x" + height;
            emptyImg = EMPTY_IMAGES.get( key );
            if( emptyImg == null )
            {
                emptyImg = new byte[0];
                BufferedImage image = new BufferedImage( width, height, BufferedImage.TYPE_INT_ARGB );
                try
                {
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    ImageIO.write( image, "png", baos );
                    baos.flush();
                    emptyImg = baos.toByteArray();
                }
                catch( IOException ioe )
                {
                    HDLogger.error(ioe);
                }
                EMPTY_IMAGES.put( key, emptyImg );
            }
        }
        response.setContentType( "image/png" );
        response.setHeader( "Expires", DateTimeFormatter.RFC_1123_DATE_TIME.format( ZonedDateTime.ofInstant( Instant.ofEpochMilli(
                System.currentTimeMillis() + 1000L * 60 * 60 * 24 ), ZoneId.of( "UTC" ) ) ) );

        try
        {
            ServletUtils.sendBinaryData( new ByteArrayInputStream( emptyImg ),
                    response.getOutputStream() );
        }
        catch( IOException e )
        {
            HDLogger.error(e);
            ServletErrorHandler.sendErrorPage( request, response, e );
        }
    }

    /**
     * Streams an image URL to the client. A null URL gives a file-not-found answer. A matching
     * If-Modified-Since gives 304 with no body. A non-image content type gives file-not-found. Any
     * other failure is logged and answered with an error page.
     */
    @SuppressFBWarnings( value = "URLCONNECTION_SSRF_FD", justification = "It's the porpose of this methode to deliver an image from and URL that is generated internally." )
    private void serveStaticContent( URL imageUrl,
                                     String imageName,
                                     HttpServletRequest request,
                                     HttpServletResponse response,
                                     boolean allowCaching )
    {
        InputStream inputStream = null;
        try
        {
            if( imageUrl == null )
            {
                ServletUtils.sendFileNotExist( request, response );
                return;
            }
            URLConnection connection = imageUrl.openConnection();
            // Reading the last-modified time connects the connection, which for a file opens its
            // stream. That stream is taken at once so the finally closes it on the 304 path too; a
            // 304 answer never reads the content.
            long lastModified = connection.getLastModified();
            inputStream = connection.getInputStream();
            String modifiedSinceStr = request.getHeader( "If-Modified-Since" );
            if( modifiedSinceStr != null )
            {
                try
                {
                    // An unparseable header is caught below, and the image is then sent in full.
                    long millis = ZonedDateTime.parse( modifiedSinceStr, DateTimeFormatter.RFC_1123_DATE_TIME )
                                               .toInstant()
                                               .toEpochMilli();
                    // Compared in whole seconds because HTTP dates carry no milliseconds. For
                    // example, lastModified 12,345,678 ms and a header of 12,345,000 ms both give
                    // 12345, so the answer is 304.
                    if( millis / 1000 == lastModified / 1000 )
                    {
                        try
                        {
                            response.setStatus( HttpServletResponse.SC_NOT_MODIFIED );
                        }
                        catch( IllegalStateException ise )
                        {
                            // ignore
                        }
                        response.setContentLength( 0 );
                        return;
                    }
                }
                catch( Throwable throwable )
                {
                    // allow error
                }
            }
            // The connection's content type is used first; when it is null, the type is taken from
            // the URL's file name through MimeTypes.
            String mimeType = connection.getContentType();
            if( mimeType == null )
            {
                mimeType = MimeTypes.getMimeType( imageUrl.getFile() );
            }
            if( mimeType.toLowerCase().startsWith( "image/" ) )
            {
                response.setContentType( mimeType );
                // Expires is 12 hours ahead when caching is allowed and 30 seconds ahead
                // otherwise; only the splash image passes false.
                response.setHeader( "Expires", DateTimeFormatter.RFC_1123_DATE_TIME.format( ZonedDateTime.ofInstant( Instant.ofEpochMilli(
                        System.currentTimeMillis()
                                + (allowCaching ? TimeUnit.HOURS.toMillis( 12 )
                                                : TimeUnit.SECONDS.toMillis( 30 )
                                                         )), ZoneId.of( "UTC" ) ) ) );
                ServletUtils.sendStaticContent( mimeType, lastModified, connection.getContentLength(), inputStream,
                                       request, response );
            }
            else // show the user there's no such picture available
            {
                ServletUtils.sendFileNotExist( request, response );
            }
        }
        catch( Throwable e )
        {
            HDLogger.error(e);
            ServletErrorHandler.sendErrorPage( request, response, e );
        }
        finally
        {
            // Runs on every exit after the stream was opened, including the 304 and non-image
            // paths, which never read from it.
            if( inputStream != null )
            {
                try
                {
                    inputStream.close();
                }
                catch( IOException ioe )
                {
                    // ignore
                }
            }
        }
    }


}
