package com.inet.jj.srv;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;

/**
 * Creates the {@link JavaCommand} that is registered under a name on the {@link JJServer}, each time it is called.
 */
public abstract class JavaCommandFactory
{
    /**
     * Creates the command as a prepared statement.
     *
     * @param con the connection the command runs on
     * @return the command
     * @throws SQLException if the command can not be created
     */
    public abstract JavaCommand prepareCommand( Connection con ) throws SQLException;

    /**
     * Creates the command as a prepared statement whose result set has the given type and concurrency.
     *
     * @param con the connection the command runs on
     * @param resultSetType a ResultSet.TYPE_* constant
     * @param resultSetConcurrency a ResultSet.CONCUR_* constant
     * @return the command
     * @throws SQLException if the command can not be created
     */
    public abstract JavaCommand prepareCommand( Connection con, int resultSetType, int resultSetConcurrency ) throws SQLException;

    /**
     * Creates the command as a stored procedure call. A command that is no call refuses; callers then use
     * {@link #prepareCommand(Connection)}.
     *
     * @param con the connection the command runs on
     * @return the command
     * @throws SQLException if the command is no call
     */
    public JavaCommand prepareCallCommand( Connection con ) throws SQLException
    {
        throw new SQLFeatureNotSupportedException( getClass().getSimpleName() + " is no call command" );
    }
}
