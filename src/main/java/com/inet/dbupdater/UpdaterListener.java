package com.inet.dbupdater;

import com.inet.dbupdater.databases.commands.IDatabaseCommand;

/**
 * Is told the progress of an update.
 */
@FunctionalInterface
public interface UpdaterListener
{
    /**
     * Called before a command of the update runs.
     *
     * @param command the command
     * @param index its index, from 0
     * @param count the number of commands of the update
     */
    void commandStarted( IDatabaseCommand command, int index, int count );
}
