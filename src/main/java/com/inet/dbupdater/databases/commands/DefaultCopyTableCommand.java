package com.inet.dbupdater.databases.commands;

import com.inet.dbupdater.databases.DatabaseInfos;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;

/**
 * Copies the rows of a table from the database that is migrated into the new database, in batches.
 */
public class DefaultCopyTableCommand implements IDatabaseCommand
{
    private static final int    BATCH_SIZE = 500;

    private final DatabaseInfos source;

    private final DatabaseInfos target;

    private final String        selectStatement;

    private final String        insertStatement;

    private final int           columnCount;

    /**
     * Creates the command.
     *
     * @param source the database that is migrated
     * @param target the new database
     * @param tableName the name of the table, the same in both
     * @param columns the columns that both tables have
     */
    public DefaultCopyTableCommand( DatabaseInfos source, DatabaseInfos target, String tableName, List<String> columns )
    {
        this.source = source;
        this.target = target;
        DefaultCommandSyntax sourceSyntax = source.getSyntax();
        DefaultCommandSyntax targetSyntax = target.getSyntax();
        String names = String.join( ",", columns );
        selectStatement = "SELECT " + sourceSyntax.getNameList( source, names ) + " FROM " + source.getQuote( tableName );
        insertStatement = "INSERT INTO " + target.getQuote( tableName ) + " (" + targetSyntax.getNameList( target, names ) + ") VALUES (?"
                          + ", ?".repeat( columns.size() - 1 ) + ")";
        columnCount = columns.size();
    }

    @Override
    public TIME getEvaluationTime()
    {
        return TIME.copydata;
    }

    @Override
    public int execute() throws SQLException
    {
        int count = 0;
        try( Statement select = source.getDBConnection().getConnection().createStatement();
             ResultSet rs = select.executeQuery( selectStatement );
             PreparedStatement insert = target.getDBConnection().getConnection().prepareStatement( insertStatement ) )
        {
            while( rs.next() )
            {
                for( int i = 1; i <= columnCount; i++ )
                {
                    insert.setObject( i, rs.getObject( i ) );
                }
                insert.addBatch();
                if( ++count % BATCH_SIZE == 0 )
                {
                    insert.executeBatch();
                }
            }
            insert.executeBatch();
        }
        return count;
    }

    @Override
    public String getSqlStatement()
    {
        return insertStatement;
    }

    @Override
    public String toString()
    {
        return selectStatement + " -> " + insertStatement;
    }
}
