package com.inet.dbupdater.databases.commands;

/**
 * A command that changes one table: the table node is given to its constructor, the changed element (column, index,
 * reference, row) to {@link #addDataset(com.inet.dbupdater.model.Node, ICommandFactory.COMMAND_TYPE) addDataset}.
 */
public interface ITableCommand extends IComposedCommand
{
}
