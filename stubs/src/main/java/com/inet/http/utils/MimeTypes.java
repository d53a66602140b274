/*
 * Stand-in for the host framework's MimeTypes: the MIME type of a file name.
 */
package com.inet.http.utils;

import java.net.URLConnection;
import java.util.Locale;
import java.util.Map;

/**
 * MIME types by file name.
 */
public class MimeTypes {

    private static final Map<String, String> TYPES = Map.ofEntries( Map.entry( "png", "image/png" ), Map.entry( "jpg", "image/jpeg" ),
                    Map.entry( "jpeg", "image/jpeg" ), Map.entry( "gif", "image/gif" ), Map.entry( "bmp", "image/bmp" ),
                    Map.entry( "svg", "image/svg+xml" ), Map.entry( "webp", "image/webp" ), Map.entry( "mp4", "video/mp4" ),
                    Map.entry( "webm", "video/webm" ), Map.entry( "ogv", "video/ogg" ), Map.entry( "txt", "text/plain" ),
                    Map.entry( "log", "text/plain" ), Map.entry( "csv", "text/csv" ), Map.entry( "htm", "text/html" ),
                    Map.entry( "html", "text/html" ), Map.entry( "pdf", "application/pdf" ), Map.entry( "zip", "application/zip" ),
                    Map.entry( "vcf", "text/vcard" ), Map.entry( "ics", "text/calendar" ), Map.entry( "eml", "message/rfc822" ),
                    Map.entry( "mim", "message/rfc822" ) );

    /**
     * @param fileName a file name
     * @return its MIME type by the extension, "application/octet-stream" if unknown
     */
    public static String getMimeType( String fileName ) {
        int dot = fileName == null ? -1 : fileName.lastIndexOf( '.' );
        String type = dot < 0 ? null : TYPES.get( fileName.substring( dot + 1 ).toLowerCase( Locale.ROOT ) );
        if( type == null && fileName != null ) {
            type = URLConnection.guessContentTypeFromName( fileName );
        }
        return type == null ? "application/octet-stream" : type;
    }
}
