/*
 * Stand-in for the report engine's factory of engines, which the report cache uses to create the
 * engine of each report request.
 */
package com.inet.report.cache;

import java.io.IOException;
import java.util.Properties;

import com.inet.report.Engine;

/**
 * Creates the engines of report requests.
 */
@FunctionalInterface
public interface EngineFactory {

    /**
     * @param reportName the name of the report in the repository
     * @param properties the properties of the request
     * @return a new engine for the report
     * @throws IOException if the engine can not be created
     */
    Engine createEngine( String reportName, Properties properties ) throws IOException;
}
