package com.inet.dbupdater.databases.commands;

import com.inet.dbupdater.databases.DatabaseInfos;
import com.inet.dbupdater.databases.commands.ICommandFactory.COMMAND_TYPE;
import com.inet.dbupdater.model.Node;
import com.inet.dbupdater.model.NodeFactory.TAG;

import java.util.List;

/**
 * Changes the type, size, NULL-ness or numbering of an existing column to its wanted state.
 */
public class BaseAlterColumnCommand extends AbstractTableCommand
{
    /**
     * A reference (foreign key) that has to be dropped before a change and whether it is added again afterwards.
     */
    public static class ReferenceNodeData
    {
        private final Node    refNode;

        private final boolean reCreate;

        /**
         * @param refNode the reference node of the source model
         * @param reCreate true if the reference is added again after the change
         */
        public ReferenceNodeData( Node refNode, boolean reCreate )
        {
            this.refNode = refNode;
            this.reCreate = reCreate;
        }

        /**
         * @return the reference node of the source model
         */
        public Node getRefNode()
        {
            return refNode;
        }

        /**
         * @return true if the reference is added again after the change
         */
        public boolean isReCreate()
        {
            return reCreate;
        }
    }

    /**
     * Creates the command.
     *
     * @param dbInfo the database
     * @param syntax its dialect
     * @param table the table node
     */
    public BaseAlterColumnCommand( DatabaseInfos dbInfo, DefaultCommandSyntax syntax, Node table )
    {
        super( dbInfo, syntax, table, TIME.alterstructure );
    }

    @Override
    public List<IComposedCommand> addDataset( Node element, COMMAND_TYPE action )
    {
        statement = "ALTER TABLE " + getTableName() + " " + syntax.getAlterColumn() + " " + syntax.getColumnDefinition( dbInfo, wanted( element ) );
        return null;
    }

    @Override
    public boolean accepts( Node element, COMMAND_TYPE action )
    {
        return element != null && element.getName() == TAG.column && action == COMMAND_TYPE.alter;
    }
}
