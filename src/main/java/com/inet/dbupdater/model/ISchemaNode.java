package com.inet.dbupdater.model;

import com.inet.dbupdater.databases.DatabaseInfos;

/**
 * A node of a database schema that has a name in the database.
 */
public interface ISchemaNode
{
    /**
     * Returns the name of this node as it is written in SQL statements on the source database: the name that the node
     * has in the source of a diff (or its own name), quoted for the database.
     *
     * @param dbInfos the database that the statement runs on
     * @return the quoted name
     */
    String getSourceName( DatabaseInfos dbInfos );
}
