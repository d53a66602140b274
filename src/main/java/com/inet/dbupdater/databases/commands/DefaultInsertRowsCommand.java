package com.inet.dbupdater.databases.commands;

import com.inet.dbupdater.databases.DatabaseInfos;
import com.inet.dbupdater.databases.IDatabaseInfos.INDEX_PARAM;
import com.inet.dbupdater.databases.commands.ICommandFactory.COMMAND_TYPE;
import com.inet.dbupdater.model.Node;
import com.inet.dbupdater.model.NodeFactory.TAG;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * Inserts the initial rows of a table that it does not hold yet, with the values as parameters.
 */
public class DefaultInsertRowsCommand extends AbstractTableCommand
{
    private final List<Map<String, String>> rows = new ArrayList<>();

    /**
     * Creates the command.
     *
     * @param dbInfo the database
     * @param syntax its dialect
     * @param table the table node
     */
    public DefaultInsertRowsCommand( DatabaseInfos dbInfo, DefaultCommandSyntax syntax, Node table )
    {
        super( dbInfo, syntax, table, TIME.data );
    }

    @Override
    public List<IComposedCommand> addDataset( Node element, COMMAND_TYPE action )
    {
        rows.add( element.getParameters() );
        statement = insertStatement( element.getParameters() );
        return null;
    }

    private String insertStatement( Map<String, String> row )
    {
        return "INSERT INTO " + getTableName() + " (" + syntax.getNameList( dbInfo, String.join( ",", row.keySet() ) ) + ") VALUES (?"
               + ", ?".repeat( row.size() - 1 ) + ")";
    }

    /**
     * Tells whether a table lacks a row: whether it holds no row with the same values in its primary key, or in all
     * the given columns if it has none.
     *
     * @param dbInfo the database
     * @param tableName the quoted name of the table in the database
     * @param table the wanted table node with its indexes
     * @param row the values of the row by column name
     * @return true if the row is to be inserted
     * @throws SQLException if the table can not be read
     */
    public static boolean isMissing( DatabaseInfos dbInfo, String tableName, Node table, Map<String, String> row ) throws SQLException
    {
        Collection<String> key = row.keySet();
        for( Node index : table.getChildren( TAG.index ) )
        {
            if( "true".equalsIgnoreCase( index.getParameter( INDEX_PARAM.isprimarykey.name() ) ) )
            {
                key = Arrays.asList( index.getParameter( INDEX_PARAM.column_name.name() ).split( "," ) );
            }
        }
        List<String> conditions = new ArrayList<>();
        key.forEach( column -> conditions.add( dbInfo.getQuote( column.trim() ) + " = ?" ) );
        try( PreparedStatement ps = dbInfo.getDBConnection().getConnection().prepareStatement( "SELECT COUNT(*) FROM " + tableName + " WHERE "
                                                                                                + String.join( " AND ", conditions ) ) )
        {
            int i = 1;
            for( String column : key )
            {
                ps.setString( i++, row.get( column.trim() ) );
            }
            try( ResultSet rs = ps.executeQuery() )
            {
                return rs.next() && rs.getInt( 1 ) == 0;
            }
        }
    }

    @Override
    public int execute() throws SQLException
    {
        int count = 0;
        for( Map<String, String> row : rows )
        {
            if( !isMissing( dbInfo, getTableName(), wanted( table ), row ) )
            {
                continue;
            }
            try( PreparedStatement ps = dbInfo.getDBConnection().getConnection().prepareStatement( insertStatement( row ) ) )
            {
                int i = 1;
                for( String value : row.values() )
                {
                    ps.setString( i++, value );
                }
                count += ps.executeUpdate();
            }
        }
        return count;
    }

    @Override
    public boolean accepts( Node element, COMMAND_TYPE action )
    {
        return element != null && element.getName() == TAG.row && action == COMMAND_TYPE.create;
    }
}
