package com.inet.dbupdater.databases.commands;

import com.inet.dbupdater.databases.DatabaseInfos;
import com.inet.dbupdater.databases.IDatabaseInfos.INDEX_PARAM;
import com.inet.dbupdater.databases.commands.ICommandFactory.COMMAND_TYPE;
import com.inet.dbupdater.model.Node;
import com.inet.dbupdater.model.NodeFactory.TAG;

import java.util.List;

/**
 * Adds an index in its wanted state: the primary key with ALTER TABLE, any other with CREATE [UNIQUE] INDEX.
 */
public class DefaultCreateIndexCommand extends AbstractTableCommand
{
    private final String refName;

    /**
     * Creates the command.
     *
     * @param dbInfo the database
     * @param syntax its dialect
     * @param table the table node
     * @param time the phase in which the index is added
     * @param refName the parameter that holds the index name, null for index_name
     */
    public DefaultCreateIndexCommand( DatabaseInfos dbInfo, DefaultCommandSyntax syntax, Node table, TIME time, String refName )
    {
        super( dbInfo, syntax, table, time );
        this.refName = refName != null ? refName : INDEX_PARAM.index_name.name();
    }

    @Override
    public List<IComposedCommand> addDataset( Node element, COMMAND_TYPE action )
    {
        Node index = wanted( element );
        String columns = "(" + syntax.getNameList( dbInfo, index.getParameter( INDEX_PARAM.column_name.name() ) ) + ")";
        boolean primary = "true".equalsIgnoreCase( index.getParameter( INDEX_PARAM.isprimarykey.name() ) );
        if( primary )
        {
            statement = "ALTER TABLE " + getTableName() + " ADD PRIMARY KEY " + columns;
        }
        else
        {
            boolean unique = "false".equalsIgnoreCase( index.getParameter( INDEX_PARAM.non_unique.name() ) );
            statement = "CREATE " + ( unique ? "UNIQUE " : "" ) + "INDEX " + dbInfo.getQuote( index.getParameter( refName ) ) + " ON " + getTableName() + " " + columns;
        }
        return null;
    }

    @Override
    public boolean accepts( Node element, COMMAND_TYPE action )
    {
        return element != null && element.getName() == TAG.index && action != COMMAND_TYPE.remove;
    }
}
