/*
 * Stand-in for the host framework's ProxyHttpServletRequest: the address of the server as the client
 * reached it, also behind a proxy that names the original host and scheme in its headers.
 */
package com.inet.shared.servlet;

import javax.servlet.http.HttpServletRequest;

/**
 * The address of the server as the client sees it.
 */
public class ProxyHttpServletRequest {

    /**
     * @param request the request
     * @return "scheme://host[:port]" as the client reached the server (the headers X-Forwarded-Proto and
     *         X-Forwarded-Host of a proxy first); "" without a request
     */
    public static String getHttpServerPort( HttpServletRequest request ) {
        if( request == null ) {
            return "";
        }
        String scheme = request.getHeader( "X-Forwarded-Proto" );
        String host = request.getHeader( "X-Forwarded-Host" );
        if( scheme == null ) {
            scheme = request.getScheme();
        }
        if( host == null ) {
            int port = request.getServerPort();
            boolean defaultPort = port <= 0 || ( "http".equals( scheme ) && port == 80 ) || ( "https".equals( scheme ) && port == 443 );
            host = request.getServerName() + ( defaultPort ? "" : ":" + port );
        }
        return scheme + "://" + host;
    }
}
