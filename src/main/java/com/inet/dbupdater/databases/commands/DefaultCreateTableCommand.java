/*
 * Builds one CREATE TABLE statement for a new table from its node: a definition for each column
 * child, plus the primary key as a table constraint. Other indexes, foreign keys and initial rows
 * are not part of that statement; they come back from addDataset as further commands built by the
 * database's command factory, and createCommandList places them after this command.
 */
package com.inet.dbupdater.databases.commands;

import com.inet.dbupdater.databases.DatabaseInfos;
import com.inet.dbupdater.databases.IDatabaseInfos.INDEX_PARAM;
import com.inet.dbupdater.databases.commands.ICommandFactory.COMMAND_TYPE;
import com.inet.dbupdater.model.Node;
import com.inet.dbupdater.model.NodeFactory.TAG;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * Creates a table with its columns and primary key; its further indexes, foreign keys and initial rows follow as
 * commands of their own.
 */
public class DefaultCreateTableCommand extends AbstractTableCommand
{
    /**
     * Creates the command.
     *
     * @param dbInfo the database
     * @param syntax its dialect
     * @param database the database node
     */
    public DefaultCreateTableCommand( DatabaseInfos dbInfo, DefaultCommandSyntax syntax, Node database )
    {
        // The parent here is the database node, and the phase is fixed to alterstructure.
        super( dbInfo, syntax, database, TIME.alterstructure );
    }

    @Override
    public List<IComposedCommand> addDataset( Node element, COMMAND_TYPE action ) throws SQLException
    {
        List<String> parts = new ArrayList<>();
        // Columns are defined in the order of the node's children, which becomes the column order
        // of the table.
        for( Node column : element.getChildren( TAG.column ) )
        {
            parts.add( syntax.getColumnDefinition( dbInfo, column ) );
        }
        ICommandFactory factory = dbInfo.getCommandFactory();
        List<IComposedCommand> further = new ArrayList<>();
        for( Node index : element.getChildren( TAG.index ) )
        {
            // An index marked as primary key goes inline; with column_name "a, b" this adds
            // PRIMARY KEY followed by both names, each quoted by dbInfo.
            if( "true".equalsIgnoreCase( index.getParameter( INDEX_PARAM.isprimarykey.name() ) ) )
            {
                parts.add( "PRIMARY KEY (" + syntax.getNameList( dbInfo, index.getParameter( INDEX_PARAM.column_name.name() ) ) + ")" );
            }
            else
            {
                // Any other index becomes its own create command, given this table node as parent
                // so it names this table.
                further.addAll( IComposedCommand.createCommandList( factory.getCommand( COMMAND_TYPE.create, TAG.index, TIME.alterstructure, element, null ), index, COMMAND_TYPE.create ) );
            }
        }
        for( Node ref : element.getChildren( TAG.reference ) )
        {
            // Foreign keys are created in the addreferences phase, not in alterstructure with the
            // table.
            further.addAll( IComposedCommand.createCommandList( factory.getCommand( COMMAND_TYPE.create, TAG.reference, TIME.addreferences, element, null ), ref, COMMAND_TYPE.create ) );
        }
        List<Node> rows = element.getChildren( TAG.row );
        if( !rows.isEmpty() )
        {
            // One insert command collects all rows, one addDataset call per row; a table without
            // rows gets no insert command at all.
            IComposedCommand insert = factory.getCommand( COMMAND_TYPE.create, TAG.row, TIME.data, element, null );
            for( Node row : rows )
            {
                insert.addDataset( row, COMMAND_TYPE.create );
            }
            further.add( insert );
        }
        // The table name is the node's key, quoted by dbInfo.
        statement = "CREATE TABLE " + dbInfo.getQuote( element.getKey() ) + " (" + String.join( ", ", parts ) + ")";
        return further;
    }

    @Override
    public boolean accepts( Node element, COMMAND_TYPE action )
    {
        return element != null && element.getName() == TAG.table && action == COMMAND_TYPE.create;
    }
}
