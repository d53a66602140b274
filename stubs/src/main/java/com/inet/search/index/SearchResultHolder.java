/*
 * Stand-in for the host framework's SearchResultHolder: collects the hits of a search with a score
 * that ranks them.
 */
package com.inet.search.index;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import com.inet.search.SearchTag;
import com.inet.search.command.SearchCondition;

/**
 * The hits of a search. Each hit scores the priority of the tag it was found by (at least 1),
 * twice for an exact match; the scores of several finds add up.
 * @param <K> the type of the ids
 */
public class SearchResultHolder<K> {

    private final IndexSearchEngine<K> engine;

    private final Map<K, Integer>      scores = new LinkedHashMap<>();

    /**
     * @param engine the index whose tags give the priorities
     */
    SearchResultHolder( IndexSearchEngine<K> engine ) {
        this.engine = engine;
    }

    /**
     * Adds a hit.
     * @param id the id of the entry
     * @param exactMatch whether the value matched as a whole rather than by its start
     * @param tag the key of the tag it was found by
     * @param value the value searched for
     * @param condition the condition it fulfils
     */
    public void add( K id, boolean exactMatch, String tag, String value, SearchCondition condition ) {
        SearchTag searchTag = tag == null ? null : engine.getTag( tag );
        int priority = searchTag == null ? 1 : Math.max( 1, searchTag.getPriority() );
        scores.merge( id, Integer.valueOf( exactMatch ? 2 * priority : priority ), Integer::sum );
    }

    /**
     * @return the ids of the hits
     */
    public Set<K> getIds() {
        return Collections.unmodifiableSet( scores.keySet() );
    }

    /**
     * @param id the id of an entry
     * @return its score, 0 if it is no hit
     */
    public int getScore( K id ) {
        return scores.getOrDefault( id, Integer.valueOf( 0 ) ).intValue();
    }

    void addAll( SearchResultHolder<K> other ) {
        other.scores.forEach( ( id, score ) -> scores.merge( id, score, Integer::sum ) );
    }

    void retainAll( SearchResultHolder<K> other ) {
        scores.keySet().retainAll( other.scores.keySet() );
    }
}
