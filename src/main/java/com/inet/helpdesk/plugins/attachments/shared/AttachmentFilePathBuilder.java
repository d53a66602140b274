package com.inet.helpdesk.plugins.attachments.shared;

import com.inet.helpdesk.plugins.attachments.shared.model.AttachmentKey;

/**
 * Builds and reads the RESTful path of an attachment:
 * "Attachments/&lt;sub context&gt;/&lt;owner id&gt;/&lt;step id&gt;/&lt;file name&gt;", for example
 * "Attachments/ticket/12/34/logo.png". The path is not URL encoded.
 */
public class AttachmentFilePathBuilder {

    /** The first part of every RESTful attachment path. */
    public static final String CONTEXT = "Attachments/";

    /**
     * @param key the attachment
     * @return its RESTful path
     */
    public static String getRestfulPath( AttachmentKey key ) {
        return CONTEXT + key.getType().getAttachmentSubContext() + "/" + key.getOwnerId() + "/" + key.getStepId() + "/" + key.getFileName();
    }

    /**
     * Reads the key from a RESTful path. Anything before "Attachments/" (a server address) and a
     * trailing "/" are ignored.
     * @param path the decoded path
     * @return the key
     * @throws IllegalArgumentException if the path is not the path of an attachment
     */
    public static AttachmentKey convertRestfulPathToKey( String path ) {
        int start = path == null ? -1 : path.indexOf( CONTEXT );
        if( start < 0 || ( start > 0 && path.charAt( start - 1 ) != '/' ) ) {
            throw new IllegalArgumentException( "Not an attachment path: " + path );
        }
        String rest = path.substring( start + CONTEXT.length() );
        if( rest.endsWith( "/" ) ) {
            rest = rest.substring( 0, rest.length() - 1 );
        }
        String[] parts = rest.split( "/", 4 );
        if( parts.length < 4 || parts[3].isEmpty() || parts[3].contains( "/" ) ) {
            throw new IllegalArgumentException( "Not an attachment path: " + path );
        }
        return new AttachmentKey( AttachmentOwnerType.getTypeForSubContext( parts[0] ), Integer.parseInt( parts[1] ), Integer.parseInt( parts[2] ),
                                  parts[3] );
    }
}
