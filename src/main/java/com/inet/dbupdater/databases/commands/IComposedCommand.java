package com.inet.dbupdater.databases.commands;

import com.inet.dbupdater.databases.commands.ICommandFactory.COMMAND_TYPE;
import com.inet.dbupdater.model.Node;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * A command that is built from an element of a diff and can bring further commands with it.
 */
public interface IComposedCommand extends IDatabaseCommand
{
    /**
     * Builds the statement of this command for an element.
     *
     * @param element the node of the diff
     * @param action what happens to the element
     * @return further commands that belong to this one, or null
     * @throws SQLException if the commands can not be built
     */
    List<IComposedCommand> addDataset( Node element, COMMAND_TYPE action ) throws SQLException;

    /**
     * @param element a node of a diff
     * @param action what happens to the element
     * @return true if this command can carry out the action on the element
     */
    boolean accepts( Node element, COMMAND_TYPE action );

    /**
     * Builds a command for an element and returns it together with the commands it brings.
     *
     * @param command the command
     * @param element the node of the diff
     * @param action what happens to the element
     * @return the command followed by its further commands
     * @throws SQLException if the commands can not be built
     */
    static List<IComposedCommand> createCommandList( IComposedCommand command, Node element, COMMAND_TYPE action )
                    throws SQLException
    {
        List<IComposedCommand> list = new ArrayList<>();
        list.add( command );
        addToList( list, command.addDataset( element, action ) );
        return list;
    }

    /**
     * Adds further commands to a list.
     *
     * @param list the list
     * @param commands the commands to add, can be null
     */
    static void addToList( List<IComposedCommand> list, List<IComposedCommand> commands )
    {
        if( commands != null )
        {
            list.addAll( commands );
        }
    }
}
