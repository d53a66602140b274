/*
 * Stand-in for the host framework's MDNSServletService: a servlet that the host serves under its path
 * like a PluginServlet and announces in the local network by multicast DNS (DNS-SD) under its
 * service type, so that clients find the server without its address. This host serves the servlet;
 * it announces nothing.
 */
package com.inet.http;

/**
 * A servlet that is served and announced in the local network.
 */
public interface MDNSServletService extends PluginServlet {

    /**
     * @return the DNS-SD service type the servlet is announced under, for example "_helpdesk._tcp"
     */
    String getServiceType();
}
