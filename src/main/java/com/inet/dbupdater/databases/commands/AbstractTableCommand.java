package com.inet.dbupdater.databases.commands;

import com.inet.dbupdater.databases.DatabaseInfos;
import com.inet.dbupdater.model.ISchemaNode;
import com.inet.dbupdater.model.Node;

import java.sql.SQLException;

/**
 * The common part of the commands on a table: the statement built by addDataset, run in the phase given at creation.
 */
public abstract class AbstractTableCommand implements ITableCommand
{
    /** the database the command runs on */
    protected final DatabaseInfos        dbInfo;

    /** the dialect of the database */
    protected final DefaultCommandSyntax syntax;

    /** the table node */
    protected final Node                 table;

    private final TIME                   time;

    /** the statement built by addDataset */
    protected String                     statement;

    /**
     * Creates a command.
     *
     * @param dbInfo the database
     * @param syntax its dialect
     * @param table the table node
     * @param time the phase in which the command runs
     */
    protected AbstractTableCommand( DatabaseInfos dbInfo, DefaultCommandSyntax syntax, Node table, TIME time )
    {
        this.dbInfo = dbInfo;
        this.syntax = syntax;
        this.table = table;
        this.time = time;
    }

    /**
     * @return the quoted name of the table in the database
     */
    protected String getTableName()
    {
        return ( (ISchemaNode)table ).getSourceName( dbInfo );
    }

    /**
     * @param element a node of a diff
     * @return the node that holds the wanted state of the element: its diff target, or the node itself
     */
    protected static Node wanted( Node element )
    {
        return element.getDiffTarget() != null ? element.getDiffTarget() : element;
    }

    @Override
    public TIME getEvaluationTime()
    {
        return time;
    }

    @Override
    public int execute() throws SQLException
    {
        return dbInfo.getDBConnection().executeUpdate( statement );
    }

    @Override
    public String getSqlStatement()
    {
        return statement;
    }

    @Override
    public String toString()
    {
        return statement;
    }
}
