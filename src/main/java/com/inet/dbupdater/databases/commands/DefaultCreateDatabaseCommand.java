package com.inet.dbupdater.databases.commands;

import com.inet.dbupdater.databases.DatabaseInfos;
import com.inet.dbupdater.databases.commands.ICommandFactory.COMMAND_TYPE;
import com.inet.dbupdater.dbconnection.DBConnection;
import com.inet.dbupdater.model.Node;
import com.inet.dbupdater.model.NodeFactory.TAG;
import com.inet.logging.LogManager;
import com.inet.logging.Logger;

import java.sql.SQLException;
import java.util.List;

/**
 * Creates the database of the connection, creates the account that gets all rights on it and makes it the current
 * database of the connection.
 */
public class DefaultCreateDatabaseCommand implements IComposedCommand
{
    /** the log of the updater */
    protected final Logger      logger = LogManager.getLogger( "DBUpdater" );

    private final DatabaseInfos dbInfo;

    /**
     * Creates the command.
     *
     * @param dbInfo the database; its connection is connected to the server, its database name is the new database
     * @param databaseNode the database node of the diff
     */
    public DefaultCreateDatabaseCommand( DatabaseInfos dbInfo, Node databaseNode )
    {
        this.dbInfo = dbInfo;
    }

    @Override
    public TIME getEvaluationTime()
    {
        return TIME.createdatabase;
    }

    @Override
    public String getSqlStatement()
    {
        return "CREATE DATABASE " + dbInfo.getQuote( dbInfo.getDBConnection().getDatabaseName() );
    }

    @Override
    public int execute() throws SQLException
    {
        DBConnection con = dbInfo.getDBConnection();
        con.executeUpdate( getSqlStatement() );
        logger.info( "Database created: " + con.getDatabaseName() );
        String accountUser = con.getAccountUser();
        if( accountUser != null && !accountUser.isEmpty() )
        {
            createDBUser( dbInfo, accountUser, con.getAccountPassword() == null ? "" : con.getAccountPassword() );
        }
        con.getConnection().setCatalog( con.getDatabaseName() );
        return 1;
    }

    /**
     * Creates the account of the new database and gives it all rights on it.
     *
     * @param dbInfo the database
     * @param accountUser the login
     * @param accountPassword its password
     * @throws SQLException if the account can not be created
     */
    protected void createDBUser( DatabaseInfos dbInfo, String accountUser, String accountPassword ) throws SQLException
    {
        DBConnection con = dbInfo.getDBConnection();
        con.executeUpdate( "CREATE USER " + dbInfo.getQuote( accountUser ) + " IDENTIFIED BY '" + accountPassword.replace( "'", "''" ) + "'" );
        con.executeUpdate( "GRANT ALL PRIVILEGES ON " + dbInfo.getQuote( con.getDatabaseName() ) + ".* TO " + dbInfo.getQuote( accountUser ) );
    }

    @Override
    public List<IComposedCommand> addDataset( Node element, COMMAND_TYPE action )
    {
        return null;
    }

    @Override
    public boolean accepts( Node element, COMMAND_TYPE action )
    {
        return element != null && element.getName() == TAG.database && action == COMMAND_TYPE.create;
    }

    @Override
    public String toString()
    {
        return getSqlStatement();
    }
}
