package com.inet.helpdesk.core.ticketmanager.ui.model;

import com.inet.id.GUID;
import com.inet.search.index.IndexSearchEngine;

import java.util.Iterator;
import java.util.Set;

import javax.annotation.Nonnull;

/**
 * Definition for a ticket column, which can optimized the sorting by a custom index search. The definition
 * references a custom search engine and column that better storage options for that field.
 *
 */
public class JoinFieldSortedIteratorDefinition implements FieldSortedIteratorDefinition
{
    /**
     * Values in this ticket column must equal the GUIDs of subSearchEngine entries, because the
     * join searches this column for those GUIDs.
     */
    private final String mainColumn;

    private final IndexSearchEngine<GUID> subSearchEngine;

    private final String subColumn;

    /**
     * @param mainColumn the ticket column key with a simple string/int/id value and that reference to the {@code subSearchEngine}
     * @param subSearchEngine the search engine with the custom field
     * @param subColumn the column key of the custom field
     */
    public JoinFieldSortedIteratorDefinition( @Nonnull String mainColumn,
                                              @Nonnull IndexSearchEngine<GUID> subSearchEngine,
                                              @Nonnull String subColumn )
    {
        this.mainColumn = mainColumn;
        this.subSearchEngine = subSearchEngine;
        this.subColumn = subColumn;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @Nonnull
    public Iterator<Integer> getIterator( @Nonnull Set<Integer> ids,
                                          @Nonnull IndexSearchEngine<Integer> engine,
                                          boolean ascending )
    {
        // Each call builds a new iterator. The order comes from subColumn in subSearchEngine, and
        // results are limited to ids.
        return JoinIndexIterator.create( ids, engine, mainColumn, subSearchEngine, subColumn, ascending );
    }

    /**
     * Get the main column key that links to the custom field or that join between the engines.
     *
     * @return column key
     */
    @Nonnull
    public String getMainColumn()
    {
        return mainColumn;
    }

    /**
     * Get the custom search engine.
     *
     * @return engine
     */
    @Nonnull
    public IndexSearchEngine<GUID> getSubSearchEngine()
    {
        return subSearchEngine;
    }

    /**
     * Get the column key of the custom field in the search engine.
     *
     * @return column key
     */
    @Nonnull
    public String getSubColumn()
    {
        return subColumn;
    }
}
