/*
 * Stand-in for the report engine's DataSourceConfigurationManager: the saved report data sources,
 * held in memory by scope and name.
 */
package com.inet.report.config.datasource;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The saved report data sources.
 */
public class DataSourceConfigurationManager {

    private static final Map<String, DataSourceConfiguration> SAVED = new ConcurrentHashMap<>();

    /**
     * @param name the name of the data source
     * @param scope the scope it is saved in
     * @return a copy of the saved data source to change and save again, null if none is saved
     */
    public static DataSourceConfiguration getDataSourceConfiguration( String name, int scope ) {
        DataSourceConfiguration saved = SAVED.get( scope + ":" + name );
        return saved == null ? null : new DataSourceConfiguration( saved );
    }

    /**
     * @param name the name of the data source
     * @param scope the scope it will be saved in
     * @return a new, empty data source that is stored when it is saved
     */
    public static DataSourceConfiguration createDataSourceConfiguration( String name, int scope ) {
        return new DataSourceConfiguration( name, scope );
    }

    static void store( int scope, DataSourceConfiguration configuration ) {
        SAVED.put( scope + ":" + configuration.getName(), configuration );
    }
}
