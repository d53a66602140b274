package com.inet.helpdesk.attachmentdisplay;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Predicate;

import com.inet.helpdesk.core.attachmentdisplay.AttachmentDisplayProvider;
import com.inet.helpdesk.plugins.attachments.server.AttachmentService;
import com.inet.helpdesk.plugins.attachments.server.model.AttachmentRow;
import com.inet.helpdesk.plugins.attachments.shared.AttachmentFilePathBuilder;
import com.inet.http.utils.MimeTypes;
import com.inet.lib.util.EncodingFunctions;
import com.inet.plugin.ServerPluginManager;

/**
 * A display provider that is responsible for its own display type and the attachments whose MIME
 * type (taken from the file name) it accepts, with the helpers the providers share.
 */
public abstract class AbstractAttachmentDisplayProvider implements AttachmentDisplayProvider {

    private final String            type;

    private final Predicate<String> mimeType;

    /**
     * Creates the provider.
     * @param type the display type
     * @param mimeType accepts the MIME types of the attachments to show, in lower case
     */
    protected AbstractAttachmentDisplayProvider( String type, Predicate<String> mimeType ) {
        this.type = type;
        this.mimeType = mimeType;
    }

    @Override
    public String getType() {
        return type;
    }

    @Override
    public boolean isResponsible( String displayType, AttachmentRow attachment ) {
        return type.equals( displayType ) && mimeType.test( MimeTypes.getMimeType( attachment.getFileName() ).toLowerCase( Locale.ROOT ) );
    }

    /**
     * @param attachment an attachment
     * @return the URL encoded RESTful path under which the attachment is served
     */
    protected static String getUrl( AttachmentRow attachment ) {
        return EncodingFunctions.encodeUrlPath( AttachmentFilePathBuilder.getRestfulPath( attachment.getAttachmentKey() ) );
    }

    /**
     * @param attachment an attachment
     * @return its content
     * @throws IOException if the content can not be read
     */
    protected static InputStream openContent( AttachmentRow attachment ) throws IOException {
        try {
            return ServerPluginManager.getInstance().getSingleInstance( AttachmentService.class ).getContent( attachment );
        } catch( SQLException e ) {
            throw new IOException( e );
        }
    }

    /**
     * @param attachment an attachment
     * @return its content as UTF-8 text
     * @throws IOException if the content can not be read
     */
    protected static String readText( AttachmentRow attachment ) throws IOException {
        try( InputStream in = openContent( attachment ) ) {
            return new String( in.readAllBytes(), StandardCharsets.UTF_8 );
        }
    }

    /**
     * @param text a text
     * @return the text with the HTML special characters escaped, also for attribute values
     */
    protected static String escapeHtml( String text ) {
        StringBuilder sb = new StringBuilder( text.length() );
        for( char c : text.toCharArray() ) {
            switch( c ) {
                case '<': sb.append( "&lt;" ); break;
                case '>': sb.append( "&gt;" ); break;
                case '&': sb.append( "&amp;" ); break;
                case '"': sb.append( "&quot;" ); break;
                case '\'': sb.append( "&#39;" ); break;
                default: sb.append( c );
            }
        }
        return sb.toString();
    }

    /**
     * Reads the components of a text in the content-line form of vCard and iCalendar files: the
     * folded lines are joined, and each component BEGIN:name ... END:name gives a map from the
     * property names (upper case, without parameters) to their values.
     * @param text the text of the file
     * @param component the name of the components to read, for example "VCARD"
     * @return the components in the order of the text
     */
    protected static List<Map<String, List<String>>> readComponents( String text, String component ) {
        List<Map<String, List<String>>> components = new ArrayList<>();
        Map<String, List<String>> current = null;
        int depth = 0;
        for( String line : text.replaceAll( "\r?\n[ \t]", "" ).split( "\r?\n" ) ) {
            int colon = line.indexOf( ':' );
            if( colon < 0 ) {
                continue;
            }
            String name = line.substring( 0, colon ).split( ";" )[0].trim().toUpperCase( Locale.ROOT );
            String value = line.substring( colon + 1 );
            if( name.equals( "BEGIN" ) && value.trim().equalsIgnoreCase( component ) && current == null ) {
                current = new LinkedHashMap<>();
                depth = 0;
            } else if( current != null && name.equals( "END" ) && value.trim().equalsIgnoreCase( component ) && depth == 0 ) {
                components.add( current );
                current = null;
            } else if( current != null && name.equals( "BEGIN" ) ) {
                depth++;
            } else if( current != null && name.equals( "END" ) ) {
                depth--;
            } else if( current != null && depth == 0 ) {
                current.computeIfAbsent( name, k -> new ArrayList<>() ).add( unescapeValue( value ) );
            }
        }
        return components;
    }

    /**
     * Decodes the escaped line breaks, commas, semicolons and backslashes of a property value in one pass.
     * @param value the raw value
     * @return the decoded value
     */
    private static String unescapeValue( String value ) {
        StringBuilder sb = new StringBuilder( value.length() );
        for( int i = 0; i < value.length(); i++ ) {
            char c = value.charAt( i );
            char next = i + 1 < value.length() ? value.charAt( i + 1 ) : 0;
            if( c == '\\' && ( next == 'n' || next == 'N' ) ) {
                sb.append( '\n' );
                i++;
            } else if( c == '\\' && ( next == ',' || next == ';' || next == '\\' ) ) {
                sb.append( next );
                i++;
            } else {
                sb.append( c );
            }
        }
        return sb.toString();
    }
}
