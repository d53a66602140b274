package com.inet.helpdesk.core.ticketmanager.ui.model;

import com.inet.search.index.IndexSearchEngine;

import java.util.Iterator;
import java.util.Set;

import javax.annotation.Nonnull;

/**
 * A field in the ticket search which can create a custom id iterator in the search
 * for optimized sorting.
 *
 */
public interface FieldSortedIteratorDefinition
{
    /**
     * Get a iterator limit as possible in the current search engine to the give {@code ids}.
     *
     * @param ids id set for which the iterator can be limited
     * @param engine the engine that contains the data
     * @param ascending true if the first values should be ascending order
     * @return resulting iterator
     */
    @Nonnull
    public Iterator<Integer> getIterator( @Nonnull Set<Integer> ids, @Nonnull IndexSearchEngine<Integer> engine, boolean ascending );
}
