/*
 * Stand-in for the host framework's SearchResultEntry: one hit of a search.
 */
package com.inet.search;

/**
 * A hit.
 * @param <K> the type of the ids
 */
public class SearchResultEntry<K> {

    private final K id;

    /**
     * @param id the id of the hit
     */
    public SearchResultEntry( K id ) {
        this.id = id;
    }

    /**
     * @return the id of the hit
     */
    public K getId() {
        return id;
    }
}
