/*
 * Stand-in for the host framework's ConditionTokenMatcher: a name of a search phrase that turns
 * its value into a search expression of its own making.
 */
package com.inet.search.command;

import java.util.Collections;
import java.util.Iterator;
import java.util.function.Predicate;

/**
 * A token matcher that builds the expression for "name:value".
 * @param <K> the type of the ids of the index it belongs to
 */
public interface ConditionTokenMatcher<K> extends TokenMatcher {

    /**
     * @param value the value after the ':', without quotes
     * @param equals true if the value was quoted, that is, meant exactly
     * @param toGenericLocale true if the value is written in the generic form (keys), false if in
     *            the form of the current locale (display names)
     * @return the expression
     */
    SearchExpression createSearchExpression( String value, boolean equals, boolean toGenericLocale );

    /**
     * The values to offer for this name.
     * @param beginsWith the start of the values, without case
     * @param usage only values of the entries it accepts, null for all
     * @return the display values
     */
    default Iterator<String> createDisplayValuesIterator( String beginsWith, Predicate<K> usage ) {
        return Collections.emptyIterator();
    }
}
