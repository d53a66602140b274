/*
 * Hands out JDBC connections from the JJServer pool and adds behaviour to them through dynamic
 * proxies. A connection already bound to the current transaction is shared through a proxy that
 * ignores close. Fresh pool connections are wrapped so that every statement they create gets a
 * 30-second query timeout. When the pool cannot supply the HDS database, the connection data is
 * read from the configuration and a connection is opened through DriverManager instead. The
 * hdsValid field records the outcome of the last HDS pool attempt and backs
 * isHelpDeskDatabaseConnectionValid, while command lookup and connection tests are passed on to
 * JJServer and ServerUtilities.
 */
package com.inet.helpdesk.data;

import com.inet.classloader.LoaderUtils;
import com.inet.config.Configuration;
import com.inet.config.ConfigurationManager;
import com.inet.helpdesk.config.DatabaseConfigInfo;
import com.inet.helpdesk.config.DatabaseConfigInfoList;
import com.inet.helpdesk.config.HDConfigKeys;
import com.inet.helpdesk.core.HDLogger;
import com.inet.helpdesk.core.data.ConnectionFactory;
import com.inet.jj.srv.JJServer;
import com.inet.jj.srv.JavaCommandFactory;
import com.inet.lib.json.Json;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;

import srv.ServerUtilities;

public class ConnectionFactoryImpl implements ConnectionFactory
{

    /**
     * The value is in seconds, as Statement.setQueryTimeout counts them. It only applies to
     * statements from connections wrapped by wrappedConnectionWithDefaultQueryTimeout.
     */
    private final static int DEFAULT_QUERY_TIMEOUT = 30;

    private final JJServer jjServer;

    /**
     * Three states: null until an HDS pool connection has been tried, true after the pool
     * delivered one, and false after the pool failed, even if the configuration fallback then
     * succeeded.
     */
    private Boolean hdsValid;

    public ConnectionFactoryImpl( JJServer jjServer )
    {
        this.jjServer = jjServer;
    }

    @Override
    public Connection getConnection() throws SQLException
    {
        return getConnection( "HDS" );
    }

    @Override
    public boolean isHelpDeskDatabaseConnectionValid()
    {
        // Outcomes: with a live transaction connection, getConnection returns the proxy without
        // touching hdsValid, so it stays null and the result is true. In help center mode, or when
        // both pool and fallback fail, the SQLException gives false. When only the fallback
        // succeeds, hdsValid is false and so is the result.
        if( hdsValid == null )
        {
            // if we don't know the current state try to open the connection, the state
            // will be stored to hdsValid by getConnection
            try
            {
                Connection con = getConnection();
                if( con != null )
                {
                    // The probe connection is closed at once; on a transaction proxy this close is
                    // ignored.
                    con.close();
                }
            }
            catch( SQLException e )
            {
                return false;
            }
        }
        return hdsValid == null || hdsValid;
    }

    @Override
    public Connection getConnection( String database ) throws SQLException
    {
        // Help center mode refuses every request before any other check, so nothing is shared or
        // opened.
        if( ConfigurationManager.isHelpCenterMode() )
            throw new SQLException( "No connection in help center mode" );
        // This check runs before the database argument is read, so while a transaction connection
        // is open, any database name gets that connection.
        final Connection alreadyExistingConnection = ConnectionFactory.getCurrentConnectionWithTransaction();
        if( alreadyExistingConnection != null && !alreadyExistingConnection.isClosed() )
        {
            // create a transient connection proxy that wraps the permanent connection. The
            // invocation handler only forwards the calls to the original connection object
            // but prevents that the close call is executed.
            Connection nonCloseableConnection =
                (Connection)Proxy.newProxyInstance( Connection.class.getClassLoader(), new Class<?>[]{
                                                    Connection.class },
                                                    ( proxy, method, methodArgs ) -> {
                                                        // Close calls become a no-op, so callers using
                                                        // try-with-resources leave the shared transaction
                                                        // connection open for whoever owns the transaction.
                                                        if( method.getName().equals( "close" ) )
                                                        {
                                                            return null;
                                                        }
                                                        try
                                                        {
                                                            return method.invoke( alreadyExistingConnection, methodArgs );
                                                        }
                                                        catch( InvocationTargetException ex )
                                                        {
                                                            // Rethrowing the target lets callers see the
                                                            // driver's own exception. If the reflection wrapper
                                                            // escaped the handler, callers would receive an
                                                            // UndeclaredThrowableException instead.
                                                            throw ex.getTargetException();
                                                        }
                                                    } );
            // Returned as is, so this path adds no default query timeout wrapper.
            return nonCloseableConnection;
        }

        if( database == null )
        {
            database = "HDS";
        }
        try
        {
            Connection connection = jjServer.getConnection( database );
            // Only HDS updates hdsValid; other databases leave it unchanged.
            if( database.equals( "HDS" ) )
            {
                hdsValid = true;
            }
            return wrappedConnectionWithDefaultQueryTimeout( connection );
        }
        catch( SQLException exc )
        {
            HDLogger.error( exc );
            // try to load the database connection configuration from the configuration
            if( database.equals( "HDS" ) )
            {
                hdsValid = false;
                // Only HDS has a fallback, and its connection gets the same timeout wrapper as a
                // pool connection. For any other database the pool's exception is rethrown below.
                return wrappedConnectionWithDefaultQueryTimeout( getConnectionFromConfiguration( exc ) );
            }
            throw exc;
        }
    }

    /**
     * Creates a wrapper around the {@link Connection} that adds the a default query timeout to all
     * {@link Statement}-objects that are created by the connection.
     *
     * @param connection the connection to wrap
     * @return a wrapper with a timeout
     */
    protected Connection wrappedConnectionWithDefaultQueryTimeout( Connection connection )
    {
        return (Connection)Proxy.newProxyInstance( Connection.class.getClassLoader(), new Class<?>[]{ Connection.class },
                                                   ( proxy, method, methodArgs ) -> {
                                                       try
                                                       {
                                                           String methodName = method.getName();
                                                           // Matching by name covers every overload of the
                                                           // three statement factory methods, whatever
                                                           // arguments they take.
                                                           if( methodName.equals( "createStatement" )
                                                               || methodName.equals( "prepareStatement" )
                                                               || methodName.equals( "prepareCall" ) )
                                                           {
                                                               Statement st = (Statement)method.invoke( connection, methodArgs );
                                                               try
                                                               {
                                                                   // If the driver rejects the timeout, the error is
                                                                   // logged at debug level and the statement is still
                                                                   // returned without it.
                                                                   st.setQueryTimeout( DEFAULT_QUERY_TIMEOUT );
                                                               }
                                                               catch( SQLException exc )
                                                               {
                                                                   HDLogger.debug( exc );
                                                               }
                                                               return st;
                                                           }
                                                           // All other calls, close included, go straight to
                                                           // the wrapped connection.
                                                           return method.invoke( connection, methodArgs );
                                                       }
                                                       catch( InvocationTargetException ex )
                                                       {
                                                           throw ex.getTargetException();
                                                       }
                                                   } );
    }

    /**
     * Read connection data from configuration and create a direct connection.
     *
     * @param originalException the pool exception thrown by the connection pool
     * @return the direct connection (no pooling)
     * @throws SQLException occurs if the connection data is missing or invalid or the database is not reachable
     */
    private Connection getConnectionFromConfiguration( SQLException originalException ) throws SQLException
    {
        // In recovery mode the recovery configuration is preferred. If none is found, or outside
        // recovery mode, the current configuration is used.
        Configuration config = ConfigurationManager.isRecoveryMode()
            ? ConfigurationManager.getInstance().get( ConfigurationManager.getRecoveryConfiguration() )
            : null;
        if( config == null )
        {
            config = ConfigurationManager.getInstance().getCurrent();
        }
        String dbConfigs = config.get( HDConfigKeys.DB_CONFIGS.getKey() );
        if( dbConfigs != null && !dbConfigs.isEmpty() )
        {
            // The DB_CONFIGS value is JSON for the database list, and only its HDS entry is used.
            // A missing value or entry ends in rethrowing the original pool exception.
            DatabaseConfigInfoList list = new Json().fromJson( dbConfigs, DatabaseConfigInfoList.class );
            DatabaseConfigInfo dbInfo = list.get( "HDS" );
            if( dbInfo != null )
            {
                try
                {
                    // The driver class is loaded first so that DriverManager can find it, as JDBC
                    // drivers register themselves when loaded. A missing class is reported as an
                    // SQLException.
                    LoaderUtils.classForName( dbInfo.getDriverClassName(), this );
                }
                catch( ClassNotFoundException e )
                {
                    throw new SQLException( e );
                }
                String url = dbInfo.getUrl();
                if( url.startsWith( "jdbc:" ) && !url.startsWith( "jdbc:inetpool:" ) )
                {
                    url = "jdbc:inetpool:" + url.substring( 5 );
                }

                Properties props = ServerUtilities.generateConnectionProperties( url,
                                                                                 dbInfo.getUser(),
                                                                                 dbInfo.getDecodedPassword(),
                                                                                 dbInfo.getDriverClassName() );
                return DriverManager.getConnection( url, props );
            }
        }
        throw originalException;
    }

    @Override
    public Object getCommand( String cmd )
    {
        return jjServer.getCommand( cmd );
    }

    @Override
    public CallableStatement getCallableStatement( String commandName, Connection con ) throws SQLException
    {
        Object command = getCommand( commandName );

        // Only a registered JavaCommandFactory can build the statement. Any other command, or
        // none, ends in the SQLException below.
        if( command != null && command instanceof JavaCommandFactory )
        {
            JavaCommandFactory javaCommandFactory = (JavaCommandFactory)command;
            if( con == null )
            {
                throw new SQLException( "Failed to aquire a connection to the server database." );
            }

            try
            {
                // A callable form is tried first; if it throws SQLException, a prepared command is
                // built on the same connection instead.
                return javaCommandFactory.prepareCallCommand( con );
            }
            catch( SQLException e )
            {
                // fall back to a prepared command
                return javaCommandFactory.prepareCommand( con );
            }
        }
        throw new SQLException( "There is no suitable callable command '" + commandName + "' registered" );
    }

    @Override
    public String testDBConnection( String url,
                                    String pwd,
                                    String user,
                                    String driverClassName,
                                    String databaseName )
    {
        // Failures are logged at error level by default.
        return testDBConnection( url, pwd, user, driverClassName, databaseName, true );
    }

    @Override
    public String testDBConnection( String url,
                                    String pwd,
                                    String user,
                                    String driverClassName,
                                    String databaseName,
                                    boolean logOnErrorLevel )
    {
        return ServerUtilities.testDB( url, pwd, user, driverClassName, databaseName, logOnErrorLevel );
    }

}
