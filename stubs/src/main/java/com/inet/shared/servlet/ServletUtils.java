/*
 * Stand-in for the host framework's ServletUtils: sends files and binary data to the client.
 */
package com.inet.shared.servlet;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Helpers for servlets.
 */
public class ServletUtils {

    /**
     * Copies the data to the stream.
     * @param in the data
     * @param out the stream of the response
     * @throws IOException if the data can not be read or sent
     */
    public static void sendBinaryData( InputStream in, OutputStream out ) throws IOException {
        in.transferTo( out );
        out.flush();
    }

    /**
     * Answers that the requested file does not exist (status 404).
     * @param request the request
     * @param response the response
     * @throws IOException if the answer can not be sent
     */
    public static void sendFileNotExist( HttpServletRequest request, HttpServletResponse response ) throws IOException {
        response.sendError( HttpServletResponse.SC_NOT_FOUND, "File not found: " + request.getPathInfo() );
    }

    /**
     * Sends a file's content with its type, length and last modification time.
     * @param mimeType the type of the content
     * @param lastModified the time of the last change in milliseconds, 0 if unknown
     * @param contentLength the length in bytes, negative if unknown
     * @param in the content
     * @param request the request
     * @param response the response
     * @throws IOException if the content can not be read or sent
     */
    public static void sendStaticContent( String mimeType, long lastModified, int contentLength, InputStream in, HttpServletRequest request,
                                          HttpServletResponse response ) throws IOException {
        response.setContentType( mimeType );
        if( lastModified > 0 ) {
            response.setDateHeader( "Last-Modified", lastModified );
        }
        if( contentLength >= 0 ) {
            response.setContentLength( contentLength );
        }
        sendBinaryData( in, response.getOutputStream() );
    }
}
