package com.inet.dbupdater.databases.commands;

import com.inet.dbupdater.databases.commands.IDatabaseCommand.TIME;
import com.inet.dbupdater.model.Node;
import com.inet.dbupdater.model.NodeFactory.TAG;

import java.sql.SQLException;
import java.util.List;

/**
 * Creates the commands that change a database.
 */
public interface ICommandFactory
{
    /**
     * What happens to an element.
     */
    enum COMMAND_TYPE
    {
        /** it is created */
        create,
        /** it is changed */
        alter,
        /** it is dropped */
        remove
    }

    /**
     * Creates a command for an element; the statement is built by its addDataset.
     *
     * @param type what happens to the element
     * @param tag the kind of element
     * @param time the phase in which the command runs
     * @param parent the parent of the element: the table for columns, indexes, references and rows, the database for
     *            tables, the database node itself for a database
     * @param refName the parameter that holds the name of the element, null for the default
     * @return the command
     */
    IComposedCommand getCommand( COMMAND_TYPE type, TAG tag, TIME time, Node parent, String refName );

    /**
     * Creates all commands that carry out the action of an element of a diff.
     *
     * @param element the node of the diff, its action is not null
     * @return the commands
     * @throws SQLException if the commands can not be built
     */
    List<IComposedCommand> getCommands( Node element ) throws SQLException;
}
