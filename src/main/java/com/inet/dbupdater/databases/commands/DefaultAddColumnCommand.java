package com.inet.dbupdater.databases.commands;

import com.inet.dbupdater.databases.DatabaseInfos;
import com.inet.dbupdater.databases.commands.ICommandFactory.COMMAND_TYPE;
import com.inet.dbupdater.model.Node;
import com.inet.dbupdater.model.NodeFactory.TAG;

import java.util.List;

/**
 * Adds a column to an existing table.
 */
public class DefaultAddColumnCommand extends AbstractTableCommand
{
    /**
     * Creates the command.
     *
     * @param dbInfo the database
     * @param syntax its dialect
     * @param table the table node
     */
    public DefaultAddColumnCommand( DatabaseInfos dbInfo, DefaultCommandSyntax syntax, Node table )
    {
        super( dbInfo, syntax, table, TIME.alterstructure );
    }

    @Override
    public List<IComposedCommand> addDataset( Node element, COMMAND_TYPE action )
    {
        statement = "ALTER TABLE " + getTableName() + " ADD " + syntax.getColumnDefinition( dbInfo, wanted( element ) );
        return null;
    }

    @Override
    public boolean accepts( Node element, COMMAND_TYPE action )
    {
        return element != null && element.getName() == TAG.column && action == COMMAND_TYPE.create;
    }
}
