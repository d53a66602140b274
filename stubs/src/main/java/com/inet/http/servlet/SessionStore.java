/*
 * Stand-in for the host framework's SessionStore: the HTTP request that the current thread serves
 * (the start sets it for each request) and the root URL of the server taken from it.
 */
package com.inet.http.servlet;

import javax.servlet.http.HttpServletRequest;

/**
 * The request of the current thread.
 */
public class SessionStore {

    private static final ThreadLocal<HttpServletRequest> REQUEST = new ThreadLocal<>();

    /**
     * @return the request that the current thread serves, null outside a request
     */
    public static HttpServletRequest getHttpServletRequest() {
        return REQUEST.get();
    }

    /**
     * Sets the request that the current thread serves (done by the start for each request).
     * @param request the request, null when the request ends
     */
    public static void setHttpServletRequest( HttpServletRequest request ) {
        if( request == null ) {
            REQUEST.remove();
        } else {
            REQUEST.set( request );
        }
    }

    /**
     * Returns the URL under which the client reaches the server, for example
     * "http://host:9000/", taken from the current request.
     * @return the root URL ending with '/', null outside a request
     */
    public static String getRootURL() {
        HttpServletRequest request = REQUEST.get();
        if( request == null ) {
            return null;
        }
        return request.getScheme() + "://" + request.getServerName() + ":" + request.getServerPort() + request.getContextPath() + "/";
    }
}
