/*
 * Yields main-engine ids ordered by the value of a column in a second search engine, limited to a
 * given id set. create builds a sub iterator that returns sets of sub-engine GUIDs in sort order.
 * For each set, the iterator searches the main engine for ids whose main column holds one of those
 * GUIDs, sorts them numerically and hands out those contained in mainIds. hasNext looks ahead and
 * caches the found id in next, and next() consumes it, so repeated hasNext calls never skip an id.
 */
package com.inet.helpdesk.core.ticketmanager.ui.model;

import com.inet.id.GUID;
import com.inet.search.SearchTag;
import com.inet.search.command.SearchCommand;
import com.inet.search.command.SearchCondition;
import com.inet.search.index.IndexSearchEngine;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Composite Iterator that join to search engines on fields with same values.
 *
 *
 */
public class JoinIndexIterator implements Iterator<Integer>
{
    @Nonnull
    static JoinIndexIterator create( @Nonnull Set<Integer> mainIds, @Nonnull IndexSearchEngine<Integer> mainEngine,
                                     @Nonnull String mainColumn, @Nonnull IndexSearchEngine<GUID> subEngine,
                                     @Nonnull String subColumn, boolean ascending )
    {
        SearchTag tag = subEngine.getTag( subColumn );

        Iterator<Set<GUID>> subIterator = null;
        // For IntegerMap and StringMap columns, the map entries are sorted by display text,
        // case-insensitively with nulls first (last when descending). Each step then searches the
        // sub engine for GUIDs whose column equals that entry's key; for example, {1="beta",
        // 2="Alpha"} ascending yields key 2 first. Every other type uses the engine's own sorted
        // id iterator, one GUID per step.
        switch( tag.getDataType() )
        {
            case IntegerMap:
            case StringMap:
                Map<Object, String> mapData = tag.getMapData();
                ArrayList<Map.Entry<Object, String>> entries = new ArrayList<>( mapData.entrySet() );
                Comparator<Map.Entry<Object, String>> comp = Comparator.comparing( Map.Entry::getValue,
                                                                                   Comparator.nullsFirst( String.CASE_INSENSITIVE_ORDER ) );
                if( !ascending )
                {
                    comp = Collections.reverseOrder( comp );
                }
                entries.sort( comp );

                subIterator = new Iterator<Set<GUID>>()
                {
                    private Iterator<Map.Entry<Object, String>> it = entries.iterator();

                    @Override
                    public boolean hasNext()
                    {
                        return it.hasNext();
                    }

                    @Override
                    public Set<GUID> next()
                    {
                        Map.Entry<Object, String> entry = it.next();
                        return subEngine.simpleSearch( new SearchCommand( subColumn, SearchCondition.SearchTermOperator.Equals, entry.getKey() ) );
                    }
                };
                break;
            default:
                subIterator = new Iterator<Set<GUID>>()
                {
                    private Iterator<GUID> it = subEngine.createIdsIterator( tag, ascending );

                    @Override
                    public boolean hasNext()
                    {
                        return it.hasNext();
                    }

                    @Override
                    public Set<GUID> next()
                    {
                        return Collections.singleton( it.next() );
                    }
                };
                break;
        }

        // Main ids whose column matches no GUID from the sub iterator are never returned, so the
        // result can hold fewer ids than mainIds.
        return new JoinIndexIterator( mainIds, mainEngine, mainColumn, subIterator, ascending );
    }

    private final Set<Integer> mainIds;

    private final IndexSearchEngine<Integer> mainEngine;

    private final String mainColumn;

    private final boolean forward;

    private final Iterator<Set<GUID>> subIterator;

    /**
     * Rest of the current batch of main ids, kept between calls so a partly consumed batch resumes
     * where it stopped.
     */
    private Iterator<Integer> nextIds;

    /**
     * Look-ahead id found by hasNext and not yet returned by next; null when none is pending.
     */
    private Integer next;

    /**
     * Create a new Iterator that will lookup 2 index-lists for each value index the sub engine.
     * 
     * @param mainIds the IDs to which the returned values are limited
     * @param mainEngine the search engine to be joined
     * @param mainColumn a simple column on the {@code mainEngine} that has the same value as {@code subColumn}
     * @param subIterator the value iterator to lookup the {@code mainColumn} on the {@code subEngine}
     * @param forward true for ascending order
     */
    public JoinIndexIterator( @Nonnull Set<Integer> mainIds, @Nonnull IndexSearchEngine<Integer> mainEngine,
                              @Nonnull String mainColumn, @Nonnull Iterator<Set<GUID>> subIterator, boolean forward )
    {
        this.mainIds = mainIds;
        this.mainEngine = mainEngine;
        this.mainColumn = mainColumn;
        this.forward = forward;
        this.subIterator = subIterator;
    }

    /**
     * Reuses the current batch while it has ids left; otherwise it runs an IN search for each
     * following GUID set until one yields ids. Each batch is sorted by id, descending when not
     * forward, so ids sharing one sub value come out in a fixed order. Once the sub iterator is
     * exhausted, every call returns null.
     */
    @Nullable
    private Iterator<Integer> getNextIds()
    {
        if( nextIds != null && nextIds.hasNext() )
        {
            return nextIds;
        }

        while( subIterator.hasNext() )
        {
            Set<GUID> guid = subIterator.next();
            // use the guid as search on our main data, that is a integer or simple key type
            SearchCommand command = new SearchCommand( mainColumn, SearchCondition.SearchTermOperator.IN, guid );
            Set<Integer> ids = mainEngine.simpleSearch( command );
            if( ids.size() != 0 )
            {
                ArrayList<Integer> list = new ArrayList<>( ids );
                list.sort( forward ? Comparator.naturalOrder() : Comparator.reverseOrder() );
                return nextIds = list.iterator();
            }
        }
        nextIds = null;
        return null;
    }

    @Override
    public boolean hasNext()
    {
        if( next != null )
        {
            return true;
        }

        while( true )
        {
            Iterator<Integer> ids = getNextIds();
            if( ids == null )
            {
                return false;
            }
            // Ids outside mainIds are skipped; when a batch runs out without a hit, the outer loop
            // fetches the next one. Example: batch [3, 7] with mainIds {3, 9} yields 3, and the
            // next call drops 7 and moves on.
            while( ids.hasNext() )
            {
                Integer nextVal = ids.next();
                if( mainIds.contains( nextVal ) )
                {
                    next = nextVal;
                    return true;
                }
            }
        }
    }

    @Override
    public Integer next()
    {
        if( hasNext() )
        {
            Integer val = next;
            // Clearing the cached id lets the following hasNext look ahead again instead of
            // reporting the same value.
            this.next = null;
            return val;
        }
        throw new NoSuchElementException();
    }

}
