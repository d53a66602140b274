/*
 * Stand-in for the host framework's ProxyHttpServletRequest: the address under which a client
 * reaches the server, also behind a proxy (the X-Forwarded-Proto and X-Forwarded-Host headers).
 */
package com.inet.shared.servlet;

import javax.servlet.http.HttpServletRequest;

/**
 * The view of a request as the client sent it, before a proxy.
 */
public class ProxyHttpServletRequest {

    /**
     * @param request the request
     * @return scheme, host and port under which the client reaches the server, for example
     *         "http://host:9000"
     */
    public static StringBuilder getHttpServerPort( HttpServletRequest request ) {
        String scheme = request.getHeader( "X-Forwarded-Proto" );
        String host = request.getHeader( "X-Forwarded-Host" );
        StringBuilder url = new StringBuilder( scheme != null ? scheme : request.getScheme() ).append( "://" );
        if( host != null ) {
            url.append( host );
        } else {
            url.append( request.getServerName() ).append( ':' ).append( request.getServerPort() );
        }
        return url;
    }
}
