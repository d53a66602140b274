package com.inet.dbupdater.databases;

import com.inet.dbupdater.dbconnection.DBConnection;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Locale;

/**
 * Tells the kinds of databases apart and creates the matching {@link DatabaseInfos}.
 */
public class DatabaseInfoFactory
{
    /** a database of unknown kind */
    public static final int GENERAL = 0;

    /** Microsoft SQL Server */
    public static final int MSSQL   = 1;

    /** Oracle */
    public static final int ORACLE  = 2;

    /** MySQL and MariaDB */
    public static final int MYSQL   = 3;

    /**
     * @param productName a product name as the JDBC meta data or a structure file gives it, can be null
     * @return the kind of database
     */
    public static int getDatabaseType( String productName )
    {
        if( productName == null )
        {
            return GENERAL;
        }
        String name = productName.toLowerCase( Locale.ROOT );
        if( name.contains( "mysql" ) || name.contains( "mariadb" ) )
        {
            return MYSQL;
        }
        if( name.contains( "oracle" ) )
        {
            return ORACLE;
        }
        if( name.contains( "microsoft" ) || name.contains( "sql server" ) || name.contains( "mssql" ) )
        {
            return MSSQL;
        }
        return GENERAL;
    }

    /**
     * @param connection an open connection
     * @return the kind of database behind it
     * @throws SQLException if the meta data can not be read
     */
    public static int getDatabaseType( Connection connection ) throws SQLException
    {
        return getDatabaseType( connection.getMetaData().getDatabaseProductName() );
    }

    /**
     * @param connection the connection, it must be open
     * @return the infos for the kind of database behind the connection
     * @throws SQLException if the meta data can not be read
     */
    public static DatabaseInfos createDatabaseInfos( DBConnection connection ) throws SQLException
    {
        switch( getDatabaseType( connection.getConnection() ) )
        {
            case MYSQL:
                return new DatabaseInfosMySQL( connection );
            case ORACLE:
                return new DatabaseInfosOracle( connection );
            case MSSQL:
                return new DatabaseInfosMsSQL( connection );
            default:
                return new DatabaseInfos( connection );
        }
    }
}
