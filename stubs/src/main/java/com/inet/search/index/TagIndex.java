/*
 * Stand-in for the host framework's TagIndex: the values of one search tag over the entries of an
 * index, with the tokens of tokenized tags.
 */
package com.inet.search.index;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

import com.inet.search.SearchDataType;
import com.inet.search.SearchTag;
import com.inet.search.tokenizers.SearchTokenizer;
import com.inet.search.tokenizers.TextSearchTokenizer;

/**
 * The values of one tag. An entry without a value (null, an empty string or an empty collection)
 * has no place in it.
 * @param <K> the type of the ids of the entries
 */
public class TagIndex<K> {

    /**
     * What an iterator over a tag gives.
     */
    public enum IteratorType {
        /** the ids of the entries that have a value, in the order of their values */
        ID,
        /** the distinct values: the tokens of a tokenized tag, otherwise the values (each element of
         * a collection) */
        VALUES
    }

    private final SearchTag                   tag;

    private final SearchTokenizer             tokenizer;

    private final Map<K, Object>              values = new HashMap<>();

    private final Map<K, Collection<String>>  tokens = new HashMap<>();

    /**
     * @param tag the tag
     */
    TagIndex( SearchTag tag ) {
        this.tag = tag;
        SearchTokenizer own = tag.getTokenizer();
        this.tokenizer = own != null ? own : tag.getDataType() == SearchDataType.String ? TextSearchTokenizer.DEFAULT : null;
    }

    /**
     * @return the tag
     */
    public SearchTag getSearchTag() {
        return tag;
    }

    /**
     * @param value a value
     * @return false for null, an empty string and an empty collection
     */
    static boolean hasValue( Object value ) {
        if( value instanceof Collection ) {
            return !( (Collection<?>)value ).isEmpty();
        }
        if( value instanceof CharSequence ) {
            return ( (CharSequence)value ).length() > 0;
        }
        return value != null;
    }

    void put( K id, Object value ) {
        if( !hasValue( value ) ) {
            remove( id );
            return;
        }
        values.put( id, value );
        if( tokenizer != null ) {
            tokens.put( id, new ArrayList<>( tokenizer.tokens( value, SearchTokenizer.TYPE_INDEX ) ) );
        }
    }

    void remove( K id ) {
        values.remove( id );
        tokens.remove( id );
    }

    Object getValue( K id ) {
        return values.get( id );
    }

    /**
     * @return the tokens of the entry, null if the tag is not tokenized
     */
    Collection<String> getTokens( K id ) {
        return tokenizer == null ? null : tokens.getOrDefault( id, Collections.emptyList() );
    }

    Set<K> getIds() {
        return values.keySet();
    }

    /**
     * The tokens of a tokenized tag, otherwise the values (each element of a collection).
     */
    Collection<?> keysOf( K id ) {
        if( tokenizer != null ) {
            return tokens.getOrDefault( id, Collections.emptyList() );
        }
        Object value = values.get( id );
        if( value instanceof Collection ) {
            return (Collection<?>)value;
        }
        return value == null ? Collections.emptyList() : Collections.singletonList( value );
    }

    /**
     * @param forward ascending if true
     * @param type ids or values
     * @param startsWith only values whose string form starts so (without case), null for all
     * @param filter only entries whose id it accepts, null for all
     * @return the iterator over a snapshot
     */
    Iterator<Object> createIterator( boolean forward, IteratorType type, Comparable<?> startsWith, Predicate<? super K> filter ) {
        String prefix = startsWith == null ? null : startsWith.toString().toLowerCase();
        if( type == IteratorType.ID ) {
            List<K> ids = new ArrayList<>();
            for( K id : values.keySet() ) {
                if( ( filter == null || filter.test( id ) ) && ( prefix == null || startsWith( keysOf( id ), prefix ) ) ) {
                    ids.add( id );
                }
            }
            ids.sort( ( a, b ) -> {
                int cmp = IndexSearchEngine.compareValues( tag, firstKey( a ), firstKey( b ) );
                return cmp != 0 ? cmp : IndexSearchEngine.compareValues( null, a, b );
            } );
            if( !forward ) {
                Collections.reverse( ids );
            }
            return new ArrayList<Object>( ids ).iterator();
        }
        Set<Object> distinct = new HashSet<>();
        for( K id : values.keySet() ) {
            if( filter == null || filter.test( id ) ) {
                for( Object key : keysOf( id ) ) {
                    if( key != null && ( prefix == null || key.toString().toLowerCase().startsWith( prefix ) ) ) {
                        distinct.add( key );
                    }
                }
            }
        }
        List<Object> list = new ArrayList<>( distinct );
        list.sort( ( a, b ) -> IndexSearchEngine.compareValues( tag, a, b ) );
        if( !forward ) {
            Collections.reverse( list );
        }
        return list.iterator();
    }

    private Object firstKey( K id ) {
        Collection<?> keys = keysOf( id );
        return keys.isEmpty() ? null : keys.iterator().next();
    }

    private static boolean startsWith( Collection<?> keys, String prefix ) {
        for( Object key : keys ) {
            if( key != null && key.toString().toLowerCase().startsWith( prefix ) ) {
                return true;
            }
        }
        return false;
    }
}
