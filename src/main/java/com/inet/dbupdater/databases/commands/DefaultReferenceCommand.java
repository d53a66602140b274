package com.inet.dbupdater.databases.commands;

import com.inet.dbupdater.databases.DatabaseInfos;
import com.inet.dbupdater.databases.IDatabaseInfos.REFERENCE_PARAM;
import com.inet.dbupdater.databases.commands.ICommandFactory.COMMAND_TYPE;
import com.inet.dbupdater.model.Node;
import com.inet.dbupdater.model.NodeFactory.TAG;

import java.util.List;

/**
 * Adds a foreign key in its wanted state, or drops it by the name it has in the source.
 */
public class DefaultReferenceCommand extends AbstractTableCommand
{
    /**
     * Creates the command.
     *
     * @param dbInfo the database
     * @param syntax its dialect
     * @param table the table node of the referencing table
     * @param time the phase in which the command runs
     */
    public DefaultReferenceCommand( DatabaseInfos dbInfo, DefaultCommandSyntax syntax, Node table, TIME time )
    {
        super( dbInfo, syntax, table, time );
    }

    @Override
    public List<IComposedCommand> addDataset( Node element, COMMAND_TYPE action )
    {
        if( action == COMMAND_TYPE.remove )
        {
            statement = "ALTER TABLE " + getTableName() + " DROP " + syntax.getDropNameOnDropReference() + " "
                        + dbInfo.getQuote( element.getParameter( REFERENCE_PARAM.fk_name.name() ) );
        }
        else
        {
            Node ref = wanted( element );
            statement = "ALTER TABLE " + getTableName() + " ADD CONSTRAINT " + dbInfo.getQuote( ref.getParameter( REFERENCE_PARAM.fk_name.name() ) )
                        + " FOREIGN KEY (" + syntax.getNameList( dbInfo, ref.getParameter( REFERENCE_PARAM.fkcolumn_name.name() ) ) + ") REFERENCES "
                        + dbInfo.getQuote( ref.getParameter( REFERENCE_PARAM.pktable_name.name() ) ) + " ("
                        + syntax.getNameList( dbInfo, ref.getParameter( REFERENCE_PARAM.pkcolumn_name.name() ) ) + ")";
        }
        return null;
    }

    @Override
    public boolean accepts( Node element, COMMAND_TYPE action )
    {
        return element != null && element.getName() == TAG.reference;
    }
}
