/*
 * Stand-in for the host framework's IndexSearchEngine: an index of entries held in memory, each
 * entry a map of tag key to value. It evaluates search commands (conditions Equals and IN, and OR
 * combinations) and iterates the ids in the order of a tag's values. Values compare as numbers when
 * both sides are numbers, otherwise by their string form, without case unless the tag is case
 * sensitive; a collection value matches if any element does.
 */
package com.inet.search.index;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.inet.search.SearchTag;
import com.inet.search.command.OrSearchExpression;
import com.inet.search.command.SearchCommand;
import com.inet.search.command.SearchCondition;
import com.inet.search.command.SearchExpression;

/**
 * A search index.
 * @param <K> the type of the ids of the entries
 */
public class IndexSearchEngine<K> {

    private final String                      name;

    private final Map<String, SearchTag>      tags    = new LinkedHashMap<>();

    private final Map<K, Map<String, Object>> entries = new HashMap<>();

    /**
     * @param name the name of the index
     */
    public IndexSearchEngine( String name ) {
        this.name = name;
    }

    /**
     * @return the name of the index
     */
    public String getName() {
        return name;
    }

    /**
     * Adds a tag; a tag with the same key is replaced.
     * @param tag the tag
     */
    public synchronized void addTag( SearchTag tag ) {
        tags.put( tag.getKey(), tag );
    }

    /**
     * @param key the key of the tag
     * @return the tag, null if the index has none with that key
     */
    public synchronized SearchTag getTag( String key ) {
        return tags.get( key );
    }

    /**
     * Adds or replaces an entry.
     * @param id the id of the entry
     * @param values the values by tag key
     */
    public synchronized void put( K id, Map<String, ?> values ) {
        entries.put( id, new HashMap<>( values ) );
    }

    /**
     * Removes an entry.
     * @param id the id of the entry
     */
    public synchronized void remove( K id ) {
        entries.remove( id );
    }

    /**
     * @param command the search
     * @return a new mutable set of the ids of all entries that fulfil the command
     */
    public synchronized Set<K> simpleSearch( SearchCommand command ) {
        Set<K> result = new HashSet<>();
        for( Map.Entry<K, Map<String, Object>> entry : entries.entrySet() ) {
            if( matchesAll( command.getExpressions(), entry.getValue() ) ) {
                result.add( entry.getKey() );
            }
        }
        return result;
    }

    /**
     * Iterates the ids of all entries in the order of a tag's values; entries without a value come
     * first in ascending order, entries with equal values keep the order of their ids' string form.
     * @param tag the tag
     * @param ascending the direction
     * @return the iterator over a snapshot of the ids
     */
    public synchronized Iterator<K> createIdsIterator( SearchTag tag, boolean ascending ) {
        List<Map.Entry<K, Object>> list = new ArrayList<>();
        for( Map.Entry<K, Map<String, Object>> entry : entries.entrySet() ) {
            list.add( new java.util.AbstractMap.SimpleEntry<>( entry.getKey(), entry.getValue().get( tag.getKey() ) ) );
        }
        Comparator<Object> values = Comparator.nullsFirst( ( a, b ) -> compareValues( tag, a, b ) );
        Comparator<Map.Entry<K, Object>> order = Comparator.comparing( Map.Entry::getValue, values );
        order = order.thenComparing( e -> String.valueOf( e.getKey() ) );
        if( !ascending ) {
            order = Collections.reverseOrder( order );
        }
        list.sort( order );
        List<K> ids = new ArrayList<>();
        for( Map.Entry<K, Object> entry : list ) {
            ids.add( entry.getKey() );
        }
        return ids.iterator();
    }

    private boolean matchesAll( List<SearchExpression> expressions, Map<String, Object> values ) {
        for( SearchExpression expression : expressions ) {
            if( !matches( expression, values ) ) {
                return false;
            }
        }
        return true;
    }

    private boolean matches( SearchExpression expression, Map<String, Object> values ) {
        switch( expression.getType() ) {
            case Or:
                for( SearchExpression part : (OrSearchExpression)expression ) {
                    if( matches( part, values ) ) {
                        return true;
                    }
                }
                return false;
            case Condition:
            default:
                SearchCondition condition = (SearchCondition)expression;
                SearchTag tag = tags.get( condition.getTag() );
                Object value = values.get( condition.getTag() );
                Object term = condition.getTerm();
                switch( condition.getOperator() ) {
                    case IN:
                        if( term instanceof Collection ) {
                            for( Object element : (Collection<?>)term ) {
                                if( equalsValue( tag, value, element ) ) {
                                    return true;
                                }
                            }
                        }
                        return false;
                    case StartsWith:
                        return startsWith( value, String.valueOf( term ).toLowerCase() );
                    case Equals:
                    default:
                        return equalsValue( tag, value, term );
                }
        }
    }

    private static boolean startsWith( Object value, String term ) {
        if( value instanceof Collection ) {
            return ( (Collection<?>)value ).stream().anyMatch( v -> startsWith( v, term ) );
        }
        return value != null && value.toString().toLowerCase().startsWith( term );
    }

    private static boolean equalsValue( SearchTag tag, Object value, Object term ) {
        if( value instanceof Collection ) {
            Collection<?> collection = (Collection<?>)value;
            if( term == null ) {
                return collection.isEmpty();
            }
            for( Object element : collection ) {
                if( equalsValue( tag, element, term ) ) {
                    return true;
                }
            }
            return false;
        }
        if( value == null || term == null ) {
            return value == term;
        }
        return compareValues( tag, value, term ) == 0;
    }

    private static int compareValues( SearchTag tag, Object a, Object b ) {
        if( a instanceof Number && b instanceof Number ) {
            return Double.compare( ( (Number)a ).doubleValue(), ( (Number)b ).doubleValue() );
        }
        String sa = a.toString();
        String sb = b.toString();
        return tag != null && tag.isCaseSensitive() ? sa.compareTo( sb ) : sa.compareToIgnoreCase( sb );
    }
}
