package com.inet.dbupdater.dbconnection;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * The connection of the updater to one database: either a given open connection or the JDBC data to open one. The
 * database name is the catalog that the updater works on; the account is the login that is created together with a
 * new database.
 */
public class DBConnection
{
    private Connection connection;

    private boolean    ownConnection;

    private String     databaseName;

    private String     jdbcDriverClass;

    private String     jdbcUrl;

    private String     jdbcUser;

    private String     jdbcPassword;

    private String     accountUser;

    private String     accountPassword;

    /**
     * Uses an open connection; the caller closes it.
     *
     * @param connection the connection, null to open one later with {@link #connect()}
     */
    public DBConnection( Connection connection )
    {
        this.connection = connection;
    }

    /**
     * @return the open connection or null if none is open
     */
    public Connection getConnection()
    {
        return connection;
    }

    /**
     * Opens the connection from the JDBC data if none is open. A connection opened here is closed by {@link #close()}.
     *
     * @throws SQLException if the driver is missing or the database can not be reached
     */
    public void connect() throws SQLException
    {
        if( connection != null )
        {
            return;
        }
        if( jdbcDriverClass != null )
        {
            try
            {
                Class.forName( jdbcDriverClass );
            }
            catch( ClassNotFoundException e )
            {
                throw new SQLException( "JDBC driver not found: " + jdbcDriverClass, e );
            }
        }
        connection = DriverManager.getConnection( jdbcUrl, jdbcUser == null ? "" : jdbcUser, jdbcPassword == null ? "" : jdbcPassword );
        ownConnection = true;
    }

    /**
     * Closes the connection if it was opened by {@link #connect()}.
     */
    public void close()
    {
        if( ownConnection && connection != null )
        {
            try
            {
                connection.close();
            }
            catch( SQLException e )
            {
                // nothing left to do with it
            }
            connection = null;
            ownConnection = false;
        }
    }

    /**
     * Runs a statement that returns no result set.
     *
     * @param sql the statement
     * @return the update count
     * @throws SQLException if it fails
     */
    public int executeUpdate( String sql ) throws SQLException
    {
        try( Statement st = connection.createStatement() )
        {
            return st.executeUpdate( sql );
        }
    }

    /**
     * Runs any statement.
     *
     * @param sql the statement
     * @return true if the first result is a result set
     * @throws SQLException if it fails
     */
    public boolean execute( String sql ) throws SQLException
    {
        try( Statement st = connection.createStatement() )
        {
            return st.execute( sql );
        }
    }

    /**
     * @return the name of the database (catalog) the updater works on
     */
    public String getDatabaseName()
    {
        return databaseName;
    }

    /**
     * @param databaseName the name of the database (catalog) the updater works on
     */
    public void setDatabaseName( String databaseName )
    {
        this.databaseName = databaseName;
    }

    /**
     * @param jdbcDriverClass the driver class to load before connecting, null if the URL finds it
     */
    public void setJdbcDriverClass( String jdbcDriverClass )
    {
        this.jdbcDriverClass = jdbcDriverClass;
    }

    /**
     * @param jdbcUrl the URL to connect to
     */
    public void setJdbcUrl( String jdbcUrl )
    {
        this.jdbcUrl = jdbcUrl;
    }

    /**
     * @param jdbcUser the login of the connection
     */
    public void setJdbcUser( String jdbcUser )
    {
        this.jdbcUser = jdbcUser;
    }

    /**
     * @param jdbcPassword the password of the login
     */
    public void setJdbcPassword( String jdbcPassword )
    {
        this.jdbcPassword = jdbcPassword;
    }

    /**
     * Sets the account that is created together with a new database and gets all rights on it.
     *
     * @param user the login, null for none
     * @param password its password
     */
    public void setAccount( String user, String password )
    {
        this.accountUser = user;
        this.accountPassword = password;
    }

    /**
     * @return the login that is created with a new database, null for none
     */
    public String getAccountUser()
    {
        return accountUser;
    }

    /**
     * @return the password of that login
     */
    public String getAccountPassword()
    {
        return accountPassword;
    }
}
