package com.inet.dbupdater.model;

import com.inet.dbupdater.databases.DatabaseInfos;

/**
 * Compares two database models and produces the diff between them.
 */
public interface IModelComparator
{
    /**
     * Compares the source with the target model.
     *
     * @param source the database node of the current state
     * @param target the database node of the wanted state
     * @param sourceInfos the source database, can be null
     * @param targetInfos the target database, can be null
     * @return the diff: a database node whose descendants carry the action that turns the source into the target
     */
    Node compare( Node source, Node target, DatabaseInfos sourceInfos, DatabaseInfos targetInfos );
}
