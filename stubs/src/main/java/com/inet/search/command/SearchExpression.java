/*
 * Stand-in for the host framework's SearchExpression: a part of a search command, either a single
 * condition or a combination of expressions, that can write itself back as a search phrase.
 */
package com.inet.search.command;

import com.inet.search.index.IndexSearchEngine;

/**
 * A part of a search command.
 */
public interface SearchExpression {

    /**
     * The kinds of expression.
     */
    enum Type {
        /** a single condition on one tag */
        Condition,
        /** true if any of its expressions is true */
        Or,
        /** true if all of its expressions are true */
        And,
        /** true if none of its expressions is true; inside an AND it removes their hits */
        Subtract
    }

    /**
     * @return the kind of this expression
     */
    Type getType();

    /**
     * Writes this expression as a phrase that {@link TextSearchCommandBuilder} reads back.
     * @param phrase the phrase to append to
     * @param searchEngine the index whose tags the phrase names
     * @param toGenericLocale true to name tags and map values by their keys, false to name them by
     *            their display names in the current locale
     */
    void toPhrase( StringBuilder phrase, IndexSearchEngine<?> searchEngine, boolean toGenericLocale );
}
