/*
 * Stand-in for the host framework's SearchIndexVeto: lets the host hold back the building of a
 * search index, for example while the server starts in a restricted mode.
 */
package com.inet.search.veto;

/**
 * A veto against building an index now. An index that is vetoed when it gets its data is built on
 * its first use instead.
 */
@FunctionalInterface
public interface SearchIndexVeto {

    /**
     * @param indexName the name of the index
     * @return true to hold back building it now
     */
    boolean isIndexingVetoed( String indexName );
}
