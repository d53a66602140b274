/*
 * Stand-in for the host framework's PluginServlet: a servlet that a plug-in registers and the host
 * serves under its path.
 */
package com.inet.http;

import javax.servlet.Servlet;

/**
 * A servlet served by the host under {@link #getPathSpec()}.
 */
public interface PluginServlet extends Servlet {

    /**
     * @return the path the servlet is served under, for example "/images"
     */
    String getPathSpec();
}
