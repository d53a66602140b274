package com.inet.dbupdater.databases.commands;

import com.inet.dbupdater.databases.DatabaseInfos;
import com.inet.dbupdater.model.Node;

import java.sql.SQLException;

/**
 * Handle create of MySQL database creates that uses {@code utf8mb4} with the collation {@code utf8mb4_unicode_ci} as
 * database default charset.
 */
public class MySQLCreateDatabaseCommand extends DefaultCreateDatabaseCommand
{
    /**
     * Characters that are not allowed in a database name.
     */
    private static final char[] INVALID_CHARS = new char[]{ '.', '/', '\\', '\0' };

    /**
     * Creates a new instance
     *
     * @param dbInfo the target database that handles the syntax
     * @param databaseNode the root node of the database
     */
    public MySQLCreateDatabaseCommand( DatabaseInfos dbInfo, Node databaseNode )
    {
        super( dbInfo, databaseNode );
        String dbName = dbInfo.getDBConnection().getDatabaseName();
        // The name is later put unquoted into "GRANT ... ON name.*". A dot or path separator there
        // would change which object the grant names.
        for( char c : INVALID_CHARS )
        {
            int index = dbName.indexOf( c );
            if( index >= 0 )
            {
                throw new IllegalArgumentException(
                                                    "Illegal character '" + c + "' at index " + index + " in database name '" + dbName
                                                        + "'" );
            }
        }
    }

    @Override
    protected void createDBUser( DatabaseInfos dbInfo, String accountUser, String accountPassword ) throws SQLException
    {
        // Backslashes are doubled first. A quote is doubled, so "O'Ne\x" becomes "O''Ne\\x".
        String userLiteral = escapeLiteral( accountUser );
        String passwordLiteral = escapeLiteral( accountPassword );
        try
        {
            // MySQL keys accounts by user and host, so one account is made for localhost and one
            // for any host ('%'). In String.format, "%%" writes a single '%'.
            dbInfo.getDBConnection()
                  .executeUpdate( String.format( "CREATE USER '%s'@'localhost' IDENTIFIED BY '%s'", userLiteral,
                                                 passwordLiteral ) );
            dbInfo.getDBConnection()
                  .executeUpdate( String.format( "CREATE USER '%s'@'%%' IDENTIFIED BY '%s'", userLiteral, passwordLiteral ) );
        }
        catch( SQLException ex )
        {
            // a login that already exists is not an error
            if( ex.getMessage().contains( "CREATE USER failed" ) || ex.toString().contains( "CREATE USER failed" )
                || ( ex.getCause() != null && ex.getCause().getMessage().contains( "CREATE USER failed" ) ) )
            {
                logger.debug( String.format( "Login %s already exist - no problem, but if the password is different, then you cannot connect after update.",
                                             accountUser ) );
            }
            else
            {
                throw ex;
            }
        }
        String dbName = dbInfo.getDBConnection().getDatabaseName();
        dbInfo.getDBConnection()
              .executeUpdate( String.format( "GRANT ALL PRIVILEGES ON %s.* TO '%s'@'localhost'", dbName, userLiteral ) );
        dbInfo.getDBConnection()
              .executeUpdate( String.format( "GRANT ALL PRIVILEGES ON %s.* TO '%s'@'%%'", dbName, userLiteral ) );
        // Reloads the grant tables so the new privileges take effect without a restart.
        dbInfo.getDBConnection().execute( "FLUSH PRIVILEGES" );
    }

    /**
     * Escapes a value for use inside a single quoted MySQL string literal.
     *
     * @param value the value to escape
     * @return the escaped value
     */
    private static String escapeLiteral( String value )
    {
        if( value == null )
        {
            return null;
        }
        return value.replace( "\\", "\\\\" ).replace( "'", "''" );
    }

    @Override
    public String getSqlStatement()
    {
        // The charset clause is appended to whatever statement the parent builds.
        return super.getSqlStatement() + " CHARACTER SET utf8mb4 COLLATE utf8mb4_unicode_ci";
    }
}
