/*
 * Serves the desktop client's ServerDataAccess calls. Client settings and mail accounts come from
 * ServerUtilities. The open-order list runs as a named callable command: the ServerDataConnector
 * supplies the connection and the ConnectionFactory builds the statement on it, so each query
 * needs both. Files are read only from below the application data directory. SQL errors, and any
 * non-IO throwable while reading a file, reach the caller wrapped in an IOException.
 */
package com.inet.helpdesk.server;

import java.io.IOException;
import java.nio.file.Path;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import com.inet.helpdesk.config.AppDataLocation;
import com.inet.helpdesk.core.data.ConnectionFactory;
import com.inet.helpdesk.core.data.ServerDataConnector;
import com.inet.helpdesk.servlets.rpc.handler.SignedInPacketHandler;
import com.inet.helpdesk.shared.communication.ServerDataAccess;

import srv.ServerUtilities;

/**
 * Answers the desktop client's calls of {@link ServerDataAccess}, for a signed-in user only.
 */
public class ServerPacketHandler extends SignedInPacketHandler implements ServerDataAccess
{
    private final ConnectionFactory   connectionFactory;

    private final ServerDataConnector serverDataConnector;

    /**
     * @param connectionFactory runs the named commands
     * @param serverDataConnector gives the connections to the database
     */
    public ServerPacketHandler( ConnectionFactory connectionFactory, ServerDataConnector serverDataConnector )
    {
        this.connectionFactory = connectionFactory;
        this.serverDataConnector = serverDataConnector;
    }

    @Override
    public Class<?> getRemoteInterface()
    {
        return ServerDataAccess.class;
    }

    @Override
    public Properties getClientSettings() throws IOException
    {
        return ServerUtilities.getClientSettings();
    }

    @Override
    public List<Object[]> getMailAccounts() throws IOException
    {
        // The rows go into a new list, so changes to the returned list do not touch the collection
        // getMailData gave; the row arrays themselves are shared.
        return new ArrayList<>( ServerUtilities.getMailData() );
    }

    /**
     * Runs the command of the list of the open orders by its name.
     */
    @Override
    public List<Object[]> getOpenOrders() throws IOException
    {
        String command = ServerUtilities.getOpenOrderController().getOrderList().getName();
        // Resources close in reverse order (result set, statement, connection), even when rows
        // throws.
        try( Connection con = serverDataConnector.getConnection(); CallableStatement st = connectionFactory.getCallableStatement( command, con );
                        ResultSet rs = st.executeQuery() )
        {
            return rows( rs );
        }
        catch( SQLException e )
        {
            // Wrapped because the remote method declares only IOException.
            throw new IOException( e );
        }
    }

    @Override
    public byte[] getFile( String fileName ) throws IOException
    {
        Path base = AppDataLocation.getBaseLocationPath();
        // Normalizing folds ".." segments, so a name such as "../x" ends up outside base and fails
        // the check below.
        Path file = base.resolve( fileName ).normalize();
        if( !file.startsWith( base ) )
        {
            throw new IOException( "The file is not in the data directory: " + fileName );
        }
        try( ResultSet rs = ServerUtilities.getFile( file.toString() ) )
        {
            // Only the first row's first column is read; no row gives null rather than an
            // exception.
            return rs.next() ? rs.getBytes( 1 ) : null;
        }
        catch( IOException e )
        {
            // Caught separately so an IOException passes through unwrapped instead of being nested
            // by the Throwable branch.
            throw e;
        }
        catch( Throwable e )
        {
            throw new IOException( e );
        }
    }

    private static List<Object[]> rows( ResultSet rs ) throws SQLException
    {
        List<Object[]> rows = new ArrayList<>();
        // Read once before the loop; every row array has this length.
        int count = rs.getMetaData().getColumnCount();
        while( rs.next() )
        {
            Object[] row = new Object[count];
            for( int i = 0; i < count; i++ )
            {
                // JDBC columns count from 1 and the array from 0: with 3 columns, row[0..2] take
                // getObject(1..3). An empty result gives an empty list.
                row[i] = rs.getObject( i + 1 );
            }
            rows.add( row );
        }
        return rows;
    }
}
