/*
 * Stand-in for the host framework's SearchCommand: the expressions a search index entry must all
 * fulfil.
 */
package com.inet.search.command;

import java.util.ArrayList;
import java.util.List;

/**
 * A search: all its expressions must be true.
 */
public class SearchCommand {

    private final List<SearchExpression> expressions;

    /**
     * A search with a single condition.
     * @param tag the key of the tag
     * @param operator the comparison
     * @param term the term
     */
    public SearchCommand( String tag, SearchCondition.SearchTermOperator operator, Object term ) {
        this( List.of( new SearchCondition( tag, operator, term ) ) );
    }

    /**
     * @param expressions the expressions that must all be true
     */
    public SearchCommand( List<? extends SearchExpression> expressions ) {
        this.expressions = new ArrayList<>( expressions );
    }

    /**
     * @return the expressions
     */
    public List<SearchExpression> getExpressions() {
        return expressions;
    }
}
