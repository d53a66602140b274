/*
 * Stand-in for the host framework's ResponseWriter: writes the answers of web API handlers.
 */
package com.inet.plugin.webapi.api;

import java.io.IOException;

import javax.servlet.http.HttpServletResponse;

import com.inet.lib.json.Json;

/**
 * Writes web API answers.
 */
public class ResponseWriter {

    /**
     * Writes an object as the JSON body of the response.
     * @param response the response
     * @param value the object
     * @throws IOException if writing fails
     */
    public static void json( HttpServletResponse response, Object value ) throws IOException {
        response.setContentType( "application/json;charset=UTF-8" );
        response.getWriter().write( new Json().toJson( value ) );
    }

    /**
     * Marks the response as forbidden (status 403).
     * @param response the response
     */
    public static void forbidden( HttpServletResponse response ) {
        response.setStatus( HttpServletResponse.SC_FORBIDDEN );
    }
}
