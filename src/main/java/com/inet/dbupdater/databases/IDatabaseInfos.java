package com.inet.dbupdater.databases;

import com.inet.dbupdater.databases.commands.DefaultCommandSyntax;
import com.inet.dbupdater.databases.commands.ICommandFactory;
import com.inet.dbupdater.dbconnection.DBConnection;
import com.inet.dbupdater.model.Node;

import java.sql.SQLException;

/**
 * What the updater knows about a database: its connection, its dialect and the commands that change it. The
 * parameter names of the model nodes are the column names of the JDBC meta data in lower case.
 */
public interface IDatabaseInfos
{
    /** The parameters of a table node. */
    enum TABLE_PARAM
    {
        /** the table name */
        name
    }

    /** The parameters of a column node. */
    enum COLUMN_PARAM
    {
        /** the column name */
        column_name,
        /** the type in the dialect of the database, for example VARCHAR */
        type_name,
        /** the length of a character type, the precision of a decimal type */
        column_size,
        /** the scale of a decimal type */
        decimal_digits,
        /** "false" if the column takes no NULL, default "true" */
        nullable,
        /** "true" if the database numbers the column itself */
        autoincrement,
        /** the default value as an SQL literal; only used when the column is created */
        column_def
    }

    /** The parameters of an index node. */
    enum INDEX_PARAM
    {
        /** the index name; PRIMARY for the primary key on MySQL */
        index_name,
        /** the columns separated by commas */
        column_name,
        /** "true" for the primary key */
        isprimarykey,
        /** "false" for a unique index; default "true" except for the primary key */
        non_unique
    }

    /** The parameters of a reference (foreign key) node. */
    enum REFERENCE_PARAM
    {
        /** the name of the foreign key */
        fk_name,
        /** the columns of the referencing table, separated by commas */
        fkcolumn_name,
        /** the referenced table */
        pktable_name,
        /** the referenced columns, separated by commas */
        pkcolumn_name
    }

    /**
     * @return the connection to the database
     */
    DBConnection getDBConnection();

    /**
     * @return the name of the kind of database, GENERAL if not known
     */
    String getDBMSTypeName();

    /**
     * @param name a table, column or index name
     * @return the name quoted for the database, null for null
     */
    String getQuote( String name );

    /**
     * @return the factory of the commands that change this database
     */
    ICommandFactory getCommandFactory();

    /**
     * @return the differences of the SQL dialect
     */
    DefaultCommandSyntax getSyntax();

    /**
     * Reads the model of the current database (the catalog of the connection) from the JDBC meta data.
     *
     * @return the database node with its tables
     * @throws SQLException if the meta data can not be read
     */
    Node readModel() throws SQLException;
}
