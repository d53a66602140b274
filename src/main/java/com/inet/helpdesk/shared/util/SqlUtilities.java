package com.inet.helpdesk.shared.util;

/**
 * The SQL that differs between the database types of the server (the type numbers of
 * {@code ServerUtilities}: 2 SQL Server, 3 Oracle, 4 MySQL or MariaDB, 0 unknown, which is written
 * as standard SQL).
 */
public class SqlUtilities
{
    private static final int SQL_SERVER_DB = 2;

    private static final int ORACLE_DB     = 3;

    private static final int MYSQL_DB      = 4;

    private final int        dbType;

    /**
     * @param dbType the type of the database
     */
    public SqlUtilities( int dbType )
    {
        this.dbType = dbType;
    }

    /**
     * @return the type of the database
     */
    public int getDatabaseType()
    {
        return dbType;
    }

    /**
     * Joins SQL string expressions to one.
     *
     * @param expressions the expressions, for example column names or parameter marks
     * @return the expression of the joined strings
     */
    public String concat( String... expressions )
    {
        switch( dbType )
        {
            case SQL_SERVER_DB:
                return '(' + String.join( " + ", expressions ) + ')';
            case MYSQL_DB:
                return "CONCAT(" + String.join( ", ", expressions ) + ')';
            default:
                return '(' + String.join( " || ", expressions ) + ')';
        }
    }

    /**
     * Limits a SELECT to its first rows.
     *
     * @param select a SELECT statement that starts with "SELECT "
     * @param maxRows the number of rows
     * @return the statement that returns at most maxRows rows
     */
    public String limit( String select, int maxRows )
    {
        switch( dbType )
        {
            case SQL_SERVER_DB:
                return "SELECT TOP " + maxRows + select.substring( "SELECT".length() );
            case MYSQL_DB:
                return select + " LIMIT " + maxRows;
            case ORACLE_DB:
                return "SELECT * FROM (" + select + ") WHERE ROWNUM <= " + maxRows;
            default:
                return select + " FETCH FIRST " + maxRows + " ROWS ONLY";
        }
    }
}
