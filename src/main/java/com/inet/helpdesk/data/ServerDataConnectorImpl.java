package com.inet.helpdesk.data;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import com.inet.helpdesk.core.HDLogger;
import com.inet.helpdesk.core.data.ServerDataConnector;
import com.inet.jj.srv.JJServer;

import srv.ServerUtilities;

/**
 * The connector to the HelpDesk database (the data source {@link ServerUtilities#HELPDESK_DB}) of the server's
 * {@link JJServer}.
 */
public class ServerDataConnectorImpl implements ServerDataConnector
{
    private final JJServer   jjServer;

    private volatile boolean initialized;

    /**
     * @param jjServer the database gateway of the server
     */
    public ServerDataConnectorImpl( JJServer jjServer )
    {
        this.jjServer = jjServer;
    }

    /**
     * Starts the connector: it reaches the HelpDesk database once and logs which database it is. A database that can
     * not be reached is logged and leaves the connector not initialized.
     */
    public void init()
    {
        try( Connection con = getConnection() )
        {
            HDLogger.info( "HelpDesk database: " + con.getMetaData().getDatabaseProductName() + ' ' + con.getMetaData().getDatabaseProductVersion() );
            initialized = true;
        }
        catch( SQLException e )
        {
            HDLogger.error( e );
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Connection getConnection() throws SQLException
    {
        return jjServer.getConnection( ServerUtilities.HELPDESK_DB );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isInitialized()
    {
        return initialized;
    }

    /**
     * Closes a result set, its statement and connection, each if it is not null; a failure to close one is logged and
     * does not keep the others open.
     *
     * @param con the connection, may be null
     * @param st the statement, may be null
     * @param rs the result set, may be null
     */
    public static void closeAll( Connection con, Statement st, ResultSet rs )
    {
        for( AutoCloseable closeable : new AutoCloseable[] { rs, st, con } )
        {
            if( closeable != null )
            {
                try
                {
                    closeable.close();
                }
                catch( Exception e )
                {
                    HDLogger.warn( e );
                }
            }
        }
    }
}
