/*
 * Stand-in for the host framework's SearchCommand: the expressions a search index entry must all
 * fulfil, the expressions that rank hits higher, and the locale the search runs in.
 */
package com.inet.search.command;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

/**
 * A search: all its expressions must be true. Boosting expressions do not filter; hits that fulfil
 * them come first in a ranked search.
 */
public class SearchCommand {

    private final AndSearchExpression    expressions = new AndSearchExpression();

    private final List<SearchExpression> boosting    = new ArrayList<>();

    private final Locale                 locale;

    private int                          resultLimit = Integer.MAX_VALUE;

    /**
     * A search with a single condition.
     * @param tag the key of the tag
     * @param operator the comparison
     * @param term the term
     */
    public SearchCommand( String tag, SearchCondition.SearchTermOperator operator, Object term ) {
        this( null, tag, operator, term );
    }

    /**
     * A search with a single condition in a locale.
     * @param locale the locale of display names in the search, null for the current one
     * @param tag the key of the tag
     * @param operator the comparison
     * @param term the term
     */
    public SearchCommand( Locale locale, String tag, SearchCondition.SearchTermOperator operator, Object term ) {
        this( locale, new SearchCondition( tag, operator, term ) );
    }

    /**
     * @param expressions the expressions that must all be true
     */
    public SearchCommand( List<? extends SearchExpression> expressions ) {
        this( null, expressions );
    }

    /**
     * @param expressions the expressions that must all be true
     */
    public SearchCommand( SearchExpression... expressions ) {
        this( null, Arrays.asList( expressions ) );
    }

    /**
     * @param locale the locale of display names in the search, null for the current one
     * @param expressions the expressions that must all be true
     */
    public SearchCommand( Locale locale, SearchExpression... expressions ) {
        this( locale, Arrays.asList( expressions ) );
    }

    /**
     * @param locale the locale of display names in the search, null for the current one
     * @param expressions the expressions that must all be true; an OR or a subtraction given as the
     *            list is taken as one expression
     */
    public SearchCommand( Locale locale, List<? extends SearchExpression> expressions ) {
        this.locale = locale;
        if( expressions instanceof SearchExpression && ( (SearchExpression)expressions ).getType() != SearchExpression.Type.And ) {
            this.expressions.add( (SearchExpression)expressions );
        } else {
            this.expressions.addAll( expressions );
        }
    }

    /**
     * @return the expressions, the same list as {@link #getSearchExpression()}
     */
    public List<SearchExpression> getExpressions() {
        return expressions;
    }

    /**
     * @return the expressions that must all be true; changes to it change this command
     */
    public AndSearchExpression getSearchExpression() {
        return expressions;
    }

    /**
     * Adds an expression that ranks its hits higher without filtering.
     * @param expression the expression
     */
    public void addBoostingExpression( SearchExpression expression ) {
        boosting.add( expression );
    }

    /**
     * @return the boosting expressions
     */
    public List<SearchExpression> getBoostingExpressions() {
        return boosting;
    }

    /**
     * Limits the number of hits a ranked search returns.
     * @param resultLimit the most hits
     */
    public void setResultLimit( int resultLimit ) {
        this.resultLimit = resultLimit;
    }

    /**
     * @return the most hits a ranked search returns, Integer.MAX_VALUE if not limited
     */
    public int getResultLimit() {
        return resultLimit;
    }

    /**
     * @return the locale of display names in the search, null for the current one
     */
    public Locale getLocale() {
        return locale;
    }

    @Override
    public boolean equals( Object obj ) {
        if( !( obj instanceof SearchCommand ) ) {
            return false;
        }
        SearchCommand other = (SearchCommand)obj;
        return expressions.equals( other.expressions ) && boosting.equals( other.boosting ) && Objects.equals( locale, other.locale )
               && resultLimit == other.resultLimit;
    }

    @Override
    public int hashCode() {
        return expressions.hashCode();
    }

    @Override
    public String toString() {
        return expressions + ( boosting.isEmpty() ? "" : " boost " + boosting );
    }
}
