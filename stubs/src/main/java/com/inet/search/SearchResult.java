/*
 * Stand-in for the host framework's SearchResult: the hits of a search, cut at the maximum count.
 */
package com.inet.search;

import java.util.List;

/**
 * The hits of a search.
 * @param <K> the type of the ids
 */
public class SearchResult<K> {

    private final List<SearchResultEntry<K>> entries;

    private final boolean                    partialResult;

    /**
     * @param entries the hits
     * @param partialResult whether more hits were found than returned
     */
    public SearchResult( List<SearchResultEntry<K>> entries, boolean partialResult ) {
        this.entries = entries;
        this.partialResult = partialResult;
    }

    /**
     * @return the hits
     */
    public List<SearchResultEntry<K>> getEntries() {
        return entries;
    }

    /**
     * @return whether more hits were found than returned
     */
    public boolean isPartialResult() {
        return partialResult;
    }
}
