package com.inet.helpdesk.core.data;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.SQLException;

/**
 * Hands out the connections to the HelpDesk database and the commands registered on the server.
 */
public interface ConnectionFactory {

    /**
     * The connection of the transaction that the current thread runs in, null outside a
     * transaction.
     */
    ThreadLocal<Connection> TRANSACTION_CONNECTION = new ThreadLocal<>();

    /**
     * @return the connection of the transaction that the current thread runs in, or null
     */
    static Connection getCurrentConnectionWithTransaction() {
        return TRANSACTION_CONNECTION.get();
    }

    /**
     * @return a connection to the HelpDesk database
     * @throws SQLException if no connection can be made
     */
    Connection getConnection() throws SQLException;

    /**
     * @param database the id of the data source
     * @return a connection to the data source
     * @throws SQLException if no connection can be made
     */
    Connection getConnection( String database ) throws SQLException;

    /**
     * @return whether the HelpDesk database can be reached
     */
    boolean isHelpDeskDatabaseConnectionValid();

    /**
     * @param cmd the name of the command
     * @return the registered command: SQL text or a command factory, null if none
     */
    Object getCommand( String cmd );

    /**
     * @param commandName the name of a registered Java command
     * @param con the connection it runs on
     * @return the command as a statement
     * @throws SQLException if no such command is registered
     */
    CallableStatement getCallableStatement( String commandName, Connection con ) throws SQLException;

    /**
     * Tests a database connection.
     * @param url the JDBC URL
     * @param pwd the password
     * @param user the user
     * @param driverClassName the driver class
     * @param databaseName the data source id
     * @return null if the connection works, else the error message
     */
    String testDBConnection( String url, String pwd, String user, String driverClassName, String databaseName );

    /**
     * Tests a database connection.
     * @param url the JDBC URL
     * @param pwd the password
     * @param user the user
     * @param driverClassName the driver class
     * @param databaseName the data source id
     * @param logOnErrorLevel whether a failure is logged as an error
     * @return null if the connection works, else the error message
     */
    String testDBConnection( String url, String pwd, String user, String driverClassName, String databaseName, boolean logOnErrorLevel );
}
