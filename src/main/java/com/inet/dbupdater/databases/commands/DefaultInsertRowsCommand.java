package com.inet.dbupdater.databases.commands;

import com.inet.dbupdater.databases.DatabaseInfos;
import com.inet.dbupdater.databases.commands.ICommandFactory.COMMAND_TYPE;
import com.inet.dbupdater.model.Node;
import com.inet.dbupdater.model.NodeFactory.TAG;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Inserts initial rows of a table, with the values as parameters: all those of a new table, those that the comparison
 * found missing in an existing one.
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

    @Override
    public int execute() throws SQLException
    {
        int count = 0;
        for( Map<String, String> row : rows )
        {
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
