package com.inet.jj.srv;

import java.io.PrintStream;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The database gateway of the server: it keeps the data sources by id (JDBC URL and login) and hands out connections
 * to them, and it keeps the named commands: SQL text or a {@link JavaCommandFactory}.
 */
public class JJServer
{
    private final int                           port;

    private final ClassLoader                   classLoader;

    private final Map<String, Properties>       dataSources = new ConcurrentHashMap<>();

    private final Map<String, Object>           commands    = new ConcurrentHashMap<>();

    private final Map<String, AtomicInteger>    statistics  = new ConcurrentHashMap<>();

    private volatile boolean                    queryStatistics;

    private volatile boolean                    onlyCommandMode;

    private volatile int                        logLevel;

    private volatile PrintStream                logStream;

    /**
     * Creates the gateway.
     *
     * @param port the port of the connector for the clients
     * @param classLoader loads the JDBC drivers of the data sources
     */
    public JJServer( int port, ClassLoader classLoader )
    {
        this.port = port;
        this.classLoader = classLoader;
    }

    /**
     * @param enable whether the connections handed out are counted per data source; the count is logged when the
     *            data source is removed
     */
    public void setEnableQueryStatistics( boolean enable )
    {
        this.queryStatistics = enable;
    }

    /**
     * @param onlyCommandMode whether the clients may only run the registered commands, no SQL text of their own
     */
    public void setOnlyCommandMode( boolean onlyCommandMode )
    {
        this.onlyCommandMode = onlyCommandMode;
    }

    /**
     * @param logLevel 1 logs the changes of the data sources, 3 also each connection and command handed out
     */
    public void setLogLevel( int logLevel )
    {
        this.logLevel = logLevel;
    }

    /**
     * @param logStream where the log goes, null for no log
     */
    public void setLogStream( PrintStream logStream )
    {
        this.logStream = logStream;
    }

    private void log( int level, String message )
    {
        PrintStream out = logStream;
        if( out != null && logLevel >= level )
        {
            out.println( "JJServer(" + port + ( onlyCommandMode ? ", commands only" : "" ) + "): " + message );
        }
    }

    /**
     * Registers a data source, replacing one with the same id.
     *
     * @param id the id of the data source
     * @param driverClassName the JDBC driver class, null if the URL finds it
     * @param url the JDBC URL
     * @param info the connection properties with "user" and "password"
     */
    public void addUDS( String id, String driverClassName, String url, Properties info )
    {
        Properties uds = new Properties();
        uds.putAll( info );
        uds.setProperty( "url", url );
        if( driverClassName != null )
        {
            uds.setProperty( "driver", driverClassName );
        }
        dataSources.put( id, uds );
        log( 1, "data source " + id + " added: " + url );
    }

    /**
     * Registers a data source, replacing one with the same id.
     *
     * @param id the id of the data source
     * @param driverClassName the JDBC driver class, null if the URL finds it
     * @param url the JDBC URL
     * @param user the login
     * @param password its password
     */
    public void addUDS( String id, String driverClassName, String url, String user, String password )
    {
        Properties info = new Properties();
        info.setProperty( "user", user );
        info.setProperty( "password", password );
        addUDS( id, driverClassName, url, info );
    }

    /**
     * @param id the id of the data source
     * @return a copy of its properties ("url", "user", "password" and the further connection properties), null if
     *         none is registered under the id
     */
    public Properties getUDS( String id )
    {
        Properties uds = dataSources.get( id );
        if( uds == null )
        {
            return null;
        }
        Properties copy = new Properties();
        copy.putAll( uds );
        return copy;
    }

    /**
     * Removes a data source.
     *
     * @param id the id of the data source
     */
    public void removeUDS( String id )
    {
        if( dataSources.remove( id ) != null )
        {
            AtomicInteger count = statistics.remove( id );
            log( 1, "data source " + id + " removed" + ( count != null ? " after " + count + " connections" : "" ) );
        }
    }

    /**
     * Opens a connection to a data source.
     *
     * @param id the id of the data source
     * @return the connection; the caller closes it
     * @throws SQLException if no data source has the id or the database can not be reached
     */
    public Connection getConnection( String id ) throws SQLException
    {
        Properties uds = dataSources.get( id );
        if( uds == null )
        {
            throw new SQLException( "No data source '" + id + "' registered" );
        }
        Properties info = new Properties();
        info.putAll( uds );
        String url = (String)info.remove( "url" );
        String driverClassName = (String)info.remove( "driver" );
        log( 3, "connection to " + id );
        if( queryStatistics )
        {
            statistics.computeIfAbsent( id, k -> new AtomicInteger() ).incrementAndGet();
        }
        if( driverClassName != null )
        {
            try
            {
                Driver driver = (Driver)Class.forName( driverClassName, true, classLoader ).getDeclaredConstructor().newInstance();
                Connection con = driver.connect( url, info );
                if( con != null )
                {
                    return con;
                }
            }
            catch( ReflectiveOperationException e )
            {
                throw new SQLException( "JDBC driver " + driverClassName + " can not be loaded", e );
            }
        }
        return DriverManager.getConnection( url, info );
    }

    /**
     * Registers a command, replacing one with the same name.
     *
     * @param name the name of the command
     * @param command its SQL text or a {@link JavaCommandFactory}
     */
    public void addCommand( String name, Object command )
    {
        commands.put( name, command );
        log( 1, "command " + name + " added" );
    }

    /**
     * @param name the name of a command
     * @return its SQL text or {@link JavaCommandFactory}, null if none is registered under the name
     */
    public Object getCommand( String name )
    {
        log( 3, "command " + name );
        return commands.get( name );
    }
}
