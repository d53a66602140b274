package com.inet.dbupdater.databases.commands;

import java.sql.SQLException;

/**
 * A command that changes a database.
 */
public interface IDatabaseCommand
{
    /**
     * The phases of an update; the commands run phase by phase in this order, within a phase in the order they were
     * created.
     */
    enum TIME
    {
        /** the database is created */
        createdatabase,
        /** foreign keys that are in the way are dropped */
        dropreferences,
        /** tables, columns and indexes are created or changed */
        alterstructure,
        /** the rows of a migrated database are copied */
        copydata,
        /** primary keys that were changed and foreign keys are added */
        addreferences,
        /** the initial rows of new tables are inserted */
        data
    }

    /**
     * @return the phase in which this command runs
     */
    TIME getEvaluationTime();

    /**
     * Runs the command.
     *
     * @return the update count of the statement
     * @throws SQLException if it fails
     */
    int execute() throws SQLException;

    /**
     * @return the SQL statement of this command
     */
    String getSqlStatement();
}
