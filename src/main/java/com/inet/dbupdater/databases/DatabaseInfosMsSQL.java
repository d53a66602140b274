package com.inet.dbupdater.databases;

import com.inet.dbupdater.databases.commands.DefaultCommandSyntax;
import com.inet.dbupdater.dbconnection.DBConnection;

/**
 * The infos of a Microsoft SQL Server database: bracket quotes, ALTER COLUMN, IDENTITY columns.
 */
public class DatabaseInfosMsSQL extends DatabaseInfos
{
    /**
     * Creates the infos of a SQL Server database.
     *
     * @param dbConnection the connection to the database
     */
    public DatabaseInfosMsSQL( DBConnection dbConnection )
    {
        super( dbConnection );
    }

    @Override
    public String getDBMSTypeName()
    {
        return "Microsoft SQL Server";
    }

    @Override
    public String getQuote( String name )
    {
        return name == null ? null : '[' + name.replace( "]", "]]" ) + ']';
    }

    @Override
    public DefaultCommandSyntax getSyntax()
    {
        return new DefaultCommandSyntax( true, "CONSTRAINT", "CONSTRAINT", "ALTER COLUMN", " IDENTITY(1,1)" );
    }
}
