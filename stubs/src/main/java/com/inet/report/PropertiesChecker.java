/*
 * Stand-in for the report engine's PropertiesChecker: registered in the ServerPluginManager, it
 * checks (and may complete) the properties of each report request before an engine is created.
 */
package com.inet.report;

import java.util.Properties;

import javax.servlet.http.HttpServletRequest;

/**
 * Checks the properties of report requests.
 */
public interface PropertiesChecker {

    /**
     * @param properties the properties of the request, which the checker may change
     * @param request the HTTP request, null if the report does not run for one
     * @throws com.inet.permissions.AccessDeniedException if the report may not run
     */
    void checkProperties( Properties properties, HttpServletRequest request );
}
