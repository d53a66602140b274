/*
 * Stand-in for the host framework's ApiSearchTag: a tag whose value is not stored with the entries
 * but is the id of the entry itself; subclasses search it in their own way.
 */
package com.inet.search.index;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.function.Predicate;
import java.util.function.Supplier;

import com.inet.search.SearchTag;
import com.inet.search.command.SearchCondition;
import com.inet.search.tokenizers.SearchTokenizer;

/**
 * A tag whose value is the id of the entry. Its entries are those that have a value of the base
 * tag (all entries without a base tag).
 * @param <K> the type of the ids
 */
public class ApiSearchTag<K> extends SearchTag {

    private final IndexSearchEngine<K> index;

    private final SearchTag            baseTag;

    /**
     * @param key the key of the tag
     * @param tokenizer the tokenizer, which also gives the kind of value
     * @param priority the weight of the tag in a search
     * @param displayName gives the display name in the current locale
     * @param index the index the tag belongs to
     * @param baseTag the tag whose entries this tag has, null for all entries
     */
    public ApiSearchTag( String key, SearchTokenizer tokenizer, int priority, Supplier<String> displayName, IndexSearchEngine<K> index,
                         SearchTag baseTag ) {
        super( key, tokenizer, priority, displayName );
        this.index = index;
        this.baseTag = baseTag;
    }

    /**
     * @return the index the tag belongs to
     */
    protected IndexSearchEngine<K> getIndex() {
        return index;
    }

    /**
     * Adds the entries that fulfil a condition on this tag to the hits. By default the id of each
     * entry is compared with the term as any value is.
     * @param condition the condition; its tag is this one, or null for a free text search
     * @param map the hits
     * @param v the term in its string form
     */
    @SuppressWarnings( "unchecked" )
    protected void search( SearchCondition condition, SearchResultHolder<K> map, String v ) {
        Iterator<Object> it = createIterator( true, TagIndex.IteratorType.ID, null, null );
        while( it.hasNext() ) {
            K id = (K)it.next();
            if( index.matches( this, condition, id ) ) {
                map.add( id, condition.getOperator() == SearchCondition.SearchTermOperator.Equals, getTag(), v, condition );
            }
        }
    }

    /**
     * Iterates the entries of this tag. The values of this tag are the ids, so both kinds of
     * iterator give the ids, in the order of the ids.
     * @param forward ascending if true
     * @param itType ids or values
     * @param startsWith only ids whose string form starts so, null for all
     * @param filter only ids it accepts, null for all
     * @return the iterator over a snapshot
     */
    @SuppressWarnings( { "rawtypes", "unchecked" } )
    protected Iterator createIterator( boolean forward, TagIndex.IteratorType itType, Comparable startsWith, Predicate filter ) {
        List<K> ids = new ArrayList<>( index.idsWithValue( baseTag ) );
        ids.sort( ( a, b ) -> IndexSearchEngine.compareValues( this, a, b ) );
        if( !forward ) {
            Collections.reverse( ids );
        }
        List<Object> result = new ArrayList<>();
        String prefix = startsWith == null ? null : startsWith.toString();
        for( K id : ids ) {
            if( ( filter == null || filter.test( id ) ) && ( prefix == null || String.valueOf( id ).startsWith( prefix ) ) ) {
                result.add( id );
            }
        }
        return result.iterator();
    }
}
