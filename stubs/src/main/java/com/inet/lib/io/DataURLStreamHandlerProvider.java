/*
 * Stand-in for the host framework's handler of "data:" URLs (RFC 2397), which the JDK lacks: the
 * host makes them readable in its JVM. Registered as a URLStreamHandlerProvider (found on the
 * system class path); install() sets it as the JVM's URLStreamHandlerFactory where the classes are
 * not on the system class path (the start calls it).
 */
package com.inet.lib.io;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.net.spi.URLStreamHandlerProvider;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * Reads "data:" URLs.
 */
public class DataURLStreamHandlerProvider extends URLStreamHandlerProvider {

    private static final String PROTOCOL = "data";

    @Override
    public URLStreamHandler createURLStreamHandler( String protocol ) {
        return PROTOCOL.equalsIgnoreCase( protocol ) ? new Handler() : null;
    }

    /**
     * Makes "data:" URLs readable in this JVM if they are not yet.
     */
    public static synchronized void install() {
        try {
            new URL( "data:," );
        } catch( MalformedURLException e ) {
            URL.setURLStreamHandlerFactory( new DataURLStreamHandlerProvider()::createURLStreamHandler );
        }
    }

    private static class Handler extends URLStreamHandler {

        @Override
        protected URLConnection openConnection( URL url ) {
            return new DataConnection( url );
        }
    }

    private static class DataConnection extends URLConnection {

        private String mediaType;

        private byte[] data;

        DataConnection( URL url ) {
            super( url );
        }

        @Override
        public void connect() throws IOException {
            if( data != null ) {
                return;
            }
            String spec = url.getFile();
            int comma = spec.indexOf( ',' );
            if( comma < 0 ) {
                throw new IOException( "A data URL needs a comma: " + url );
            }
            String meta = spec.substring( 0, comma );
            String payload = spec.substring( comma + 1 );
            boolean base64 = meta.toLowerCase().endsWith( ";base64" );
            if( base64 ) {
                meta = meta.substring( 0, meta.length() - 7 );
            }
            mediaType = meta.isEmpty() ? "text/plain;charset=US-ASCII" : meta;
            try {
                data = base64 ? Base64.getMimeDecoder().decode( payload ) : percentDecode( payload );
            } catch( IllegalArgumentException e ) {
                throw new IOException( "Invalid data URL: " + e.getMessage(), e );
            }
            connected = true;
        }

        private static byte[] percentDecode( String payload ) {
            byte[] bytes = payload.getBytes( StandardCharsets.UTF_8 );
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            for( int i = 0; i < bytes.length; i++ ) {
                if( bytes[i] == '%' && i + 2 < bytes.length ) {
                    out.write( Integer.parseInt( new String( bytes, i + 1, 2, StandardCharsets.US_ASCII ), 16 ) );
                    i += 2;
                } else {
                    out.write( bytes[i] );
                }
            }
            return out.toByteArray();
        }

        @Override
        public InputStream getInputStream() throws IOException {
            connect();
            return new ByteArrayInputStream( data );
        }

        @Override
        public String getContentType() {
            try {
                connect();
                return mediaType;
            } catch( IOException e ) {
                return null;
            }
        }

        @Override
        public long getContentLengthLong() {
            try {
                connect();
                return data.length;
            } catch( IOException e ) {
                return -1;
            }
        }
    }
}
