/*
 * Stand-in for the host framework's ServletErrorHandler: answers a request that failed with an
 * error page.
 */
package com.inet.http.error;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Sends error pages.
 */
public class ServletErrorHandler {

    /**
     * Answers with status 500 and the message of the error, if the response is not yet committed.
     * @param request the request
     * @param response the response
     * @param error the error
     */
    public static void sendErrorPage( HttpServletRequest request, HttpServletResponse response, Throwable error ) {
        if( response.isCommitted() ) {
            return;
        }
        try {
            response.reset();
            response.setStatus( HttpServletResponse.SC_INTERNAL_SERVER_ERROR );
            response.setContentType( "text/plain;charset=UTF-8" );
            response.getWriter().write( String.valueOf( error.getMessage() ) );
        } catch( IOException | IllegalStateException e ) {
            // the client is gone
        }
    }
}
