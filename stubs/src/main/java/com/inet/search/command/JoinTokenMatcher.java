/*
 * Stand-in for the host framework's JoinTokenMatcher: makes the tags of another index searchable
 * through a tag of this index whose values are ids of the other one ("owner's department").
 */
package com.inet.search.command;

import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.function.Predicate;

import com.inet.search.SearchDataType;
import com.inet.search.SearchTag;
import com.inet.search.index.IndexSearchEngine;

/**
 * The phrase name "jointag.joinedtag" (display name "Join Tag.Joined Tag"): "name:value" finds the
 * entries whose join tag holds the id of an entry of the other index that has "joinedtag:value".
 * @param <K> the type of the ids of the index it belongs to
 */
public class JoinTokenMatcher<K> implements ConditionTokenMatcher<K> {

    private final IndexSearchEngine<K> engine;

    private final String               joinTag;

    private final IndexSearchEngine<?> joinedEngine;

    private final String               joinedTag;

    private final boolean              suggested;

    /**
     * @param engine the index the matcher belongs to
     * @param joinTag the key of the tag of this index whose values are ids of the other index
     * @param joinedEngine the other index
     * @param joinedTag the key of the tag of the other index
     * @param suggested whether the name is offered to the user and the text of the joined entries
     *            is found by a search on the join tag and by free text
     */
    public JoinTokenMatcher( IndexSearchEngine<K> engine, String joinTag, IndexSearchEngine<?> joinedEngine, String joinedTag, boolean suggested ) {
        this.engine = engine;
        this.joinTag = joinTag;
        this.joinedEngine = joinedEngine;
        this.joinedTag = joinedTag;
        this.suggested = suggested;
    }

    /**
     * Adds a join matcher for each of the given tags of the other index to an index.
     * @param <K> the type of the ids of the index
     * @param engine the index
     * @param joinTag the key of the tag of the index whose values are ids of the other index
     * @param joinedEngine the other index
     * @param joinedTags the keys of the tags of the other index to join
     * @param suggested whether the names are offered to the user, and whether a text search on the
     *            join tag or a free text search also looks at these tags of the joined entries
     */
    public static <K> void addToIndex( IndexSearchEngine<K> engine, String joinTag, IndexSearchEngine<?> joinedEngine, Set<String> joinedTags,
                                       boolean suggested ) {
        for( String joinedTag : joinedTags ) {
            engine.addTokenMatcher( new JoinTokenMatcher<>( engine, joinTag, joinedEngine, joinedTag, suggested ) );
        }
    }

    /**
     * @return the key of the tag of this index whose values are ids of the other index
     */
    public String getJoinTag() {
        return joinTag;
    }

    /**
     * @return the other index
     */
    public IndexSearchEngine<?> getJoinedEngine() {
        return joinedEngine;
    }

    /**
     * @return the key of the tag of the other index
     */
    public String getJoinedTag() {
        return joinedTag;
    }

    @Override
    public String getTag() {
        return joinTag + '.' + joinedTag;
    }

    @Override
    public String getDisplayName() {
        SearchTag own = engine.getTag( joinTag );
        SearchTag joined = joinedEngine.getTag( joinedTag );
        return ( own != null ? own.getDisplayName() : joinTag ) + '.' + ( joined != null ? joined.getDisplayName() : joinedTag );
    }

    @Override
    public boolean isSuggestedTag() {
        return suggested;
    }

    @Override
    public SearchDataType getDataType() {
        SearchTag joined = joinedEngine.getTag( joinedTag );
        return joined != null ? joined.getDataType() : SearchDataType.String;
    }

    /**
     * {@inheritDoc} The value is read as the value of "joinedtag:value" in the other index; a
     * leading comparison such as "&gt;=" applies there.
     */
    @Override
    public SearchExpression createSearchExpression( String value, boolean equals, boolean toGenericLocale ) {
        SearchExpression inner = TextSearchCommandBuilder.createExpression( joinedEngine, joinedTag, value, equals, toGenericLocale );
        return new JoinSearchCondition( joinTag, joinedEngine, new SearchCommand( inner ), this, value, equals );
    }

    /**
     * {@inheritDoc} With a usage, only values of the joined entries that the accepted entries
     * name.
     */
    @Override
    public Iterator<String> createDisplayValuesIterator( String beginsWith, Predicate<K> usage ) {
        SearchTag joined = joinedEngine.getTag( joinedTag );
        SearchTag own = engine.getTag( joinTag );
        if( joined == null || own == null ) {
            return Collections.emptyIterator();
        }
        if( usage == null ) {
            return joinedEngine.createDisplayValuesIterator( joined, beginsWith, null );
        }
        Set<String> ids = new HashSet<>();
        engine.createValuesIterator( own, null, usage ).forEachRemaining( id -> ids.add( String.valueOf( id ) ) );
        return joinedEngine.createDisplayValuesIterator( joined, beginsWith, id -> ids.contains( String.valueOf( id ) ) );
    }
}
