package com.inet.dbupdater.databases;

import com.inet.dbupdater.databases.commands.DefaultCommandSyntax;
import com.inet.dbupdater.databases.commands.DefaultCreateDatabaseCommand;
import com.inet.dbupdater.databases.commands.MySQLCreateDatabaseCommand;
import com.inet.dbupdater.dbconnection.DBConnection;
import com.inet.dbupdater.model.Node;

/**
 * The infos of a MySQL or MariaDB database: back quotes, MODIFY, AUTO_INCREMENT, databases in utf8mb4.
 */
public class DatabaseInfosMySQL extends DatabaseInfos
{
    /**
     * Creates the infos of a MySQL database.
     *
     * @param dbConnection the connection to the database
     */
    public DatabaseInfosMySQL( DBConnection dbConnection )
    {
        super( dbConnection );
    }

    @Override
    public String getDBMSTypeName()
    {
        return "MySQL";
    }

    @Override
    public String getQuote( String name )
    {
        return name == null ? null : '`' + name.replace( "`", "``" ) + '`';
    }

    @Override
    public DefaultCommandSyntax getSyntax()
    {
        return new DefaultCommandSyntax( true, "INDEX", "FOREIGN KEY", "MODIFY", " AUTO_INCREMENT" );
    }

    @Override
    public DefaultCreateDatabaseCommand createDatabaseCommand( Node databaseNode )
    {
        return new MySQLCreateDatabaseCommand( this, databaseNode );
    }
}
