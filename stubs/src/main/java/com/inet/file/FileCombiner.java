/*
 * Stand-in for the host framework's FileCombiner: combines several resources (scripts, styles,
 * views) and the client texts of message bundles into one file that a web application loads.
 */
package com.inet.file;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;

import com.inet.classloader.I18nMessages;
import com.inet.lib.json.Json;

/**
 * Combines resources into one file.
 */
public class FileCombiner {

    /**
     * One combined file: resources in the order they are added, then the texts of the message
     * bundles as a script that adds them to "window.i18nMessages".
     */
    public static class CombinedFile {

        private final String             contentType;

        private final List<URL>          urls     = new ArrayList<>();

        private final List<I18nMessages> messages = new ArrayList<>();

        /**
         * @param contentType the content type of the combined file
         * @param urls the first resources
         */
        public CombinedFile( String contentType, URL[] urls ) {
            this.contentType = contentType;
            this.urls.addAll( List.of( urls ) );
        }

        /**
         * @param url a resource to add; null (a missing resource) is skipped
         */
        public synchronized void add( URL url ) {
            if( url != null ) {
                urls.add( url );
            }
        }

        /**
         * @param context the class whose class loader finds the resource
         * @param path the absolute path of the resource, for example "/com/inet/helpdesk/theme/css/x.css";
         *            a missing resource is skipped
         */
        public void add( Class<?> context, String path ) {
            add( context.getResource( path ) );
        }

        /**
         * @param msg a message bundle whose texts are added for the client
         */
        public synchronized void addMessages( I18nMessages msg ) {
            messages.add( msg );
        }

        /**
         * @return the content type
         */
        public String getContentType() {
            return contentType;
        }

        /**
         * @param locale the language of the message texts
         * @return the combined content
         * @throws IOException if a resource can not be read
         */
        public synchronized byte[] getContent( Locale locale ) throws IOException {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            for( URL url : urls ) {
                try( InputStream in = url.openStream() ) {
                    in.transferTo( out );
                }
                out.write( '\n' );
            }
            for( I18nMessages msg : messages ) {
                Map<String, String> texts = new LinkedHashMap<>();
                ResourceBundle bundle = msg.getBundle( locale );
                for( Enumeration<String> keys = bundle.getKeys(); keys.hasMoreElements(); ) {
                    String key = keys.nextElement();
                    texts.put( key, bundle.getString( key ) );
                }
                out.write( ( "window.i18nMessages = Object.assign( window.i18nMessages || {}, " + new Json().toJson( texts ) + " );\n" )
                                .getBytes( StandardCharsets.UTF_8 ) );
            }
            return out.toByteArray();
        }
    }
}
