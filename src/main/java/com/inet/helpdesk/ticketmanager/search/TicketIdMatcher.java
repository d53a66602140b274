/*
 * Provides the search tag for ticket IDs, matching the integer ids of the index by comparison
 * operators and by decimal prefix. The search method decodes the typed value into an id, builds a
 * predicate for the condition's operator and adds every id the parent iterator yields. The
 * createIterator override turns a string start value into an Integer, serves value iteration with
 * the ID iterator, and keeps only ids whose decimal digits begin with that number.
 */
package com.inet.helpdesk.ticketmanager.search;

import com.inet.helpdesk.core.ticketmanager.model.Tickets;
import com.inet.lib.util.StringFunctions;
import com.inet.search.command.SearchCondition;
import com.inet.search.index.ApiSearchTag;
import com.inet.search.index.IndexSearchEngine;
import com.inet.search.index.SearchResultHolder;
import com.inet.search.index.TagIndex;
import com.inet.search.tokenizers.NoTokenTokenizer;

import java.util.Collections;
import java.util.Iterator;
import java.util.function.Predicate;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

import javax.annotation.Nonnull;

/**
 * Searchtag for the TicketId
 */
public class TicketIdMatcher extends ApiSearchTag<Integer>
{
  public static final String KEY = "ticketid";

  /**
   * constructor
   * 
   * @param index the SearchEngine which owns this element, never null
   */
  TicketIdMatcher( @Nonnull IndexSearchEngine<Integer> index )
  {
    // Relies on the engine already holding a "statusid" tag; TicketSearchEngine adds it, and makes
    // it primary, before creating this matcher.
    super( KEY, new NoTokenTokenizer(), 200, () -> Tickets.MSG.getMsg( "field.ticketid" ), index, index.getTag( "statusid" ) );
  }

  protected void search( SearchCondition condition, SearchResultHolder<Integer> map, String v )
  {
    try
    {
      // A negative decoded id adds nothing, and any exception from decoding is swallowed by the
      // catch below, so bad input simply gives no hits.
      int id = Tickets.decodeTicketID( v, false );
      if( id >= 0 )
      {
        Predicate<Integer> filter;
        switch( condition.getOperator() )
        {
          case GT:
            filter = integer -> integer > id;
            break;
          case GE:
            filter = integer -> integer >= id;
            break;
          case LT:
            filter = integer -> integer < id;
            break;
          case LE:
            filter = integer -> integer <= id;
            break;
          case Unequals:
            filter = integer -> integer != id;
            break;
          // Any operator not listed above falls back to an exact match.
          default:
            filter = integer -> integer == id;
        }
        // Calls the parent iterator directly, so the prefix logic of the override is bypassed;
        // with no start value every id is visited and tested, e.g. GE with 100 adds 100, 101 and
        // so on.
        Iterator<Integer> it = super.createIterator( false, TagIndex.IteratorType.ID, null, filter );
        while (it.hasNext())
        {
          Integer next = it.next();
          map.add( next, true, getTag(), v, condition );
        }
      }
    }
    catch( Exception e )
    {
      // an invalid ticket id produces no results
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  protected Iterator<Object> createIterator( boolean forward,
                                             TagIndex.IteratorType itType,
                                             @SuppressWarnings( "rawtypes" ) Comparable startsWith,
                                             Predicate filter )
  {
    try
    {
      // An empty string counts as no start value; a non-numeric string such as "12a" makes the
      // whole iteration empty.
      if( startsWith != null && startsWith.getClass() == String.class )
      {
        if( StringFunctions.isEmpty( (String)startsWith ) )
        {
          startsWith = null;
        }
        else
        {
          startsWith = Integer.valueOf( (String)startsWith );
        }
      }
    }
    catch( NumberFormatException e )
    {
      return Collections.emptyIterator();
    }
    // Value iteration is served by the ID iterator.
    if( itType == TagIndex.IteratorType.VALUES )
    {
      itType = TagIndex.IteratorType.ID;
    }
    // The start value is not handed to the parent; prefix matching is applied afterwards by
    // streaming the ids through the digit filter.
    Iterator<Object> it = super.createIterator( forward, itType, null, filter );
    if( startsWith instanceof Number )
    {
      final Iterator<Integer> allIds = (Iterator)it;
      Iterable<Integer> iterable = () -> allIds;
      Stream<Integer> stream = StreamSupport.stream( iterable.spliterator(), false );
      it = (Iterator)stream.filter( filter( ( (Number)startsWith ).intValue() ) ).iterator();
    }
    return it;
  }

  /**
   * Divides the id by 10 until it equals or drops below the start. Example with start 12: id 1234
   * goes 1234, 123, 12 and matches; id 1500 goes 1500, 150, 15, 1 and fails once 1 is below 12.
   * Signs are dropped first.
   */
  private static Predicate<? super Integer> filter( int startsWith )
  {
    // accepts ids whose decimal digits start with the given number
    return id -> {
      int value = Math.abs( id );
      int starts = Math.abs( startsWith );
      while( value != starts )
      {
        if( value < starts )
        {
          return false;
        }
        value /= 10;
      }
      return true;
    };
  }
}
