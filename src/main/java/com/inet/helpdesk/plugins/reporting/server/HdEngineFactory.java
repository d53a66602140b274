package com.inet.helpdesk.plugins.reporting.server;

import com.inet.helpdesk.core.data.ConnectionFactory;
import com.inet.report.Engine;
import com.inet.report.cache.EngineFactory;

import java.util.Properties;

/**
 * Creates the report engines of the HelpDesk: their data sources take the connections of the server's connection
 * factory, the report data source "HelpDesk" the connection to the HelpDesk database.
 */
public class HdEngineFactory implements EngineFactory
{
    private final ConnectionFactory connectionFactory;

    /**
     * @param connectionFactory the server's connection factory
     */
    public HdEngineFactory( ConnectionFactory connectionFactory )
    {
        this.connectionFactory = connectionFactory;
    }

    @Override
    public Engine createEngine( String reportName, Properties properties )
    {
        Engine engine = new Engine( reportName, properties );
        engine.setConnectionProvider( dataSource -> HelpDeskPropertiesChecker.DATASOURCE_NAME.equals( dataSource )
                        ? connectionFactory.getConnection() : connectionFactory.getConnection( dataSource ) );
        return engine;
    }
}
