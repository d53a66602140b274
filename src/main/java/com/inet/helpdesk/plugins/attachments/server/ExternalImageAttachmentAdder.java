package com.inet.helpdesk.plugins.attachments.server;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.URL;
import java.net.URLConnection;
import java.sql.SQLException;
import java.util.Base64;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.inet.helpdesk.core.HDLogger;
import com.inet.helpdesk.plugins.attachments.server.model.AttachmentRow;
import com.inet.helpdesk.plugins.attachments.shared.AttachmentDescription;
import com.inet.helpdesk.plugins.attachments.shared.AttachmentFilePathBuilder;
import com.inet.helpdesk.plugins.attachments.shared.AttachmentOwnerType;
import com.inet.helpdesk.plugins.attachments.shared.model.AttachmentKey;
import com.inet.helpdesk.shared.rpc.LargeContent;
import com.inet.lib.util.EncodingFunctions;
import com.inet.shared.http.upload.AttachmentType;

/**
 * Adds files to an owner as attachments, and turns the images of an HTML text that are not stored
 * attachments (inline "data:" images and images from http or https addresses) into embedded
 * attachments.
 */
public class ExternalImageAttachmentAdder {

    private static final Pattern   IMG_SRC       = Pattern.compile( "(<img\\b[^>]*?\\bsrc\\s*=\\s*)([\"'])(.*?)\\2",
                                                                   Pattern.CASE_INSENSITIVE | Pattern.DOTALL );

    private static final Pattern   DATA_URI      = Pattern.compile( "data:image/([a-z0-9.+-]+);base64,(.*)", Pattern.CASE_INSENSITIVE | Pattern.DOTALL );

    private static final int       TIMEOUT       = 10000;

    private final AttachmentService service;

    /**
     * Creates the adder.
     * @param service stores the attachments
     */
    public ExternalImageAttachmentAdder( AttachmentService service ) {
        this.service = service;
    }

    /**
     * Stores a file as attachment of an owner; an attachment of the step with the same name is
     * replaced. A file of the type {@link AttachmentType#EmbeddedImage} is stored as embedded image.
     * @param type what the owner is
     * @param ownerId the owner
     * @param stepId the step, -1 for owners without steps
     * @param data the file
     * @return the description of the stored attachment
     * @throws IOException if the file can not be read or stored
     * @throws SQLException if the database can not be changed
     */
    public AttachmentDescription addAttachment( AttachmentOwnerType type, int ownerId, int stepId, LargeContent data ) throws IOException, SQLException {
        InputStream in = data.getStream();
        if( in == null ) {
            throw new IOException( "The content of the attachment " + data.getName() + " can not be read" );
        }
        AttachmentKey key = new AttachmentKey( type, ownerId, stepId, cleanFileName( data.getName() ) );
        long lastModified = data.getLastModified() > 0 ? data.getLastModified() : System.currentTimeMillis();
        AttachmentRow row = service.addAttachment( key, -1, lastModified, data.getContentType() == AttachmentType.EmbeddedImage, in );
        return new AttachmentDescription( row.getAttachmentKey() );
    }

    /**
     * Stores the images of an HTML text that are inline ("data:" addresses) or come from http or
     * https addresses as embedded attachments of the owner, and points the text at them. An image
     * that can not be read stays as it is.
     * @param type what the owner is
     * @param ownerId the owner
     * @param stepId the step, -1 for owners without steps
     * @param html the HTML text
     * @return the changed text, null if no image was stored
     * @throws IOException if an image can not be stored
     * @throws SQLException if the database can not be read or changed
     */
    public String convertExternalImagesToAttachments( AttachmentOwnerType type, int ownerId, int stepId, String html ) throws IOException, SQLException {
        Matcher matcher = IMG_SRC.matcher( html );
        StringBuilder result = new StringBuilder();
        Set<String> usedNames = null;
        boolean changed = false;
        while( matcher.find() ) {
            String src = matcher.group( 3 ).trim();
            byte[] image = null;
            String name = null;
            Matcher data = DATA_URI.matcher( src );
            if( data.matches() ) {
                try {
                    image = Base64.getMimeDecoder().decode( data.group( 2 ) );
                    name = "image." + extension( data.group( 1 ) );
                } catch( IllegalArgumentException e ) {
                    HDLogger.warn( "Inline image can not be decoded: " + e.getMessage() );
                }
            } else if( src.regionMatches( true, 0, "http://", 0, 7 ) || src.regionMatches( true, 0, "https://", 0, 8 ) ) {
                URLConnection con = null;
                try {
                    URL url = new URL( src.replace( "&amp;", "&" ) );
                    if( !isPublicHost( url.getHost() ) ) {
                        throw new IOException( "The host " + url.getHost() + " is not a public address" );
                    }
                    con = url.openConnection();
                    if( con instanceof HttpURLConnection ) {
                        ( (HttpURLConnection)con ).setInstanceFollowRedirects( false );
                    }
                    con.setConnectTimeout( TIMEOUT );
                    con.setReadTimeout( TIMEOUT );
                    String contentType = con.getContentType();
                    if( contentType != null && contentType.toLowerCase( Locale.ROOT ).startsWith( "image/" ) ) {
                        try( InputStream in = con.getInputStream() ) {
                            image = in.readAllBytes();
                        }
                        name = urlFileName( con.getURL().getPath(), contentType.substring( 6 ).split( ";" )[0].trim() );
                    }
                } catch( IOException | IllegalArgumentException e ) {
                    HDLogger.warn( "External image " + src + " can not be read: " + e.getMessage() );
                } finally {
                    if( con instanceof HttpURLConnection ) {
                        ( (HttpURLConnection)con ).disconnect();
                    }
                }
            }
            if( image == null ) {
                continue;
            }
            if( usedNames == null ) {
                usedNames = new HashSet<>( service.getFileNamesFromAttachments( type, ownerId, stepId ) );
            }
            name = uniqueName( name, usedNames );
            AttachmentRow row = service.addAttachment( new AttachmentKey( type, ownerId, stepId, name ), -1, System.currentTimeMillis(), true,
                                                       new ByteArrayInputStream( image ) );
            String path = EncodingFunctions.encodeUrlPath( AttachmentFilePathBuilder.getRestfulPath( row.getAttachmentKey() ) );
            matcher.appendReplacement( result, Matcher.quoteReplacement( matcher.group( 1 ) + matcher.group( 2 ) + path + matcher.group( 2 ) ) );
            changed = true;
        }
        if( !changed ) {
            return null;
        }
        matcher.appendTail( result );
        return result.toString();
    }

    /**
     * @param name a file name as a client sends it
     * @return the name without folders, "attachment" if nothing is left
     */
    private static String cleanFileName( String name ) {
        String clean = name == null ? "" : name.substring( Math.max( name.lastIndexOf( '/' ), name.lastIndexOf( '\\' ) ) + 1 ).trim();
        return clean.isEmpty() || clean.equals( "." ) || clean.equals( ".." ) ? "attachment" : clean;
    }

    private static boolean isPublicHost( String host ) throws IOException {
        for( InetAddress address : InetAddress.getAllByName( host ) ) {
            if( address.isLoopbackAddress() || address.isAnyLocalAddress() || address.isLinkLocalAddress() || address.isSiteLocalAddress()
                || address.isMulticastAddress() || (address instanceof Inet6Address && (address.getAddress()[0] & 0xfe) == 0xfc) ) {
                return false;
            }
        }
        return true;
    }

    private static String extension( String imageSubtype ) {
        String ext = imageSubtype.toLowerCase( Locale.ROOT );
        return ext.equals( "jpeg" ) ? "jpg" : ext.equals( "svg+xml" ) ? "svg" : ext;
    }

    private static String urlFileName( String urlPath, String imageSubtype ) {
        String name = cleanFileName( EncodingFunctions.decodeUrlPath( urlPath ) );
        return name.equals( "attachment" ) || name.indexOf( '.' ) < 1 ? "image." + extension( imageSubtype ) : name;
    }

    /**
     * @return the name, or with "_1", "_2", ... before the extension if it is used already; the
     *         result is added to the used names
     */
    private static String uniqueName( String name, Set<String> usedNames ) {
        int dot = name.lastIndexOf( '.' );
        String base = dot > 0 ? name.substring( 0, dot ) : name;
        String ext = dot > 0 ? name.substring( dot ) : "";
        String unique = name;
        for( int i = 1; usedNames.contains( unique ); i++ ) {
            unique = base + "_" + i + ext;
        }
        usedNames.add( unique );
        return unique;
    }
}
