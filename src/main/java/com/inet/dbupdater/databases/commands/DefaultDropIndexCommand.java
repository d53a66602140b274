package com.inet.dbupdater.databases.commands;

import com.inet.dbupdater.databases.DatabaseInfos;
import com.inet.dbupdater.databases.IDatabaseInfos.INDEX_PARAM;
import com.inet.dbupdater.databases.commands.ICommandFactory.COMMAND_TYPE;
import com.inet.dbupdater.model.Node;
import com.inet.dbupdater.model.NodeFactory.TAG;

import java.util.List;

/**
 * Drops an existing index, as it is named in the source.
 */
public class DefaultDropIndexCommand extends AbstractTableCommand
{
    /**
     * Creates the command.
     *
     * @param dbInfo the database
     * @param syntax its dialect
     * @param table the table node
     * @param time the phase in which the index is dropped
     */
    public DefaultDropIndexCommand( DatabaseInfos dbInfo, DefaultCommandSyntax syntax, Node table, TIME time )
    {
        super( dbInfo, syntax, table, time );
    }

    @Override
    public List<IComposedCommand> addDataset( Node element, COMMAND_TYPE action )
    {
        String name = dbInfo.getQuote( element.getParameter( INDEX_PARAM.index_name.name() ) );
        statement = syntax.useTableNameOnDropIndex() ? "ALTER TABLE " + getTableName() + " DROP " + syntax.getDropNameOnDropIndex() + " " + name
                        : "DROP INDEX " + name;
        return null;
    }

    @Override
    public boolean accepts( Node element, COMMAND_TYPE action )
    {
        return element != null && element.getName() == TAG.index && action == COMMAND_TYPE.remove;
    }
}
