/*
 * Stand-in for the host framework's SearchIndexVeto: lets the server forbid (re)building a search
 * index for a while, for example while it starts in recovery mode.
 */
package com.inet.search.veto;

/**
 * May forbid building a search index.
 */
public interface SearchIndexVeto {

    /**
     * @param indexName the name of the index
     * @return whether the index may not be built now
     */
    boolean isVetoed( String indexName );
}
