/*
 * Stand-in for the report engine's Cache: the report cache of the engine, which creates the
 * engines of the report requests through the engine factory set on it.
 */
package com.inet.report.cache;

import java.io.IOException;
import java.util.Properties;

import com.inet.report.Engine;

/**
 * The report cache with its engine factory.
 */
public class Cache {

    private static volatile EngineFactory engineFactory = ( name, properties ) -> new Engine( name, properties );

    /**
     * Sets the factory that creates the engines of the report requests.
     * @param factory the factory
     */
    public static void setEngineFactory( EngineFactory factory ) {
        engineFactory = factory;
    }

    /**
     * Creates the engine of a report request through the factory.
     * @param reportName the name of the report in the repository
     * @param properties the properties of the request
     * @return the engine
     * @throws IOException if the factory can not create it
     */
    public static Engine getEngine( String reportName, Properties properties ) throws IOException {
        return engineFactory.createEngine( reportName, properties );
    }
}
