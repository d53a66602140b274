/*
 * Stand-in for the host framework's SearchCondition: a condition on the value of one search tag.
 */
package com.inet.search.command;

/**
 * A condition on one tag.
 */
public class SearchCondition implements SearchExpression {

    /**
     * How the term is compared with the values of the tag.
     */
    public enum SearchTermOperator {
        /** a value equals the term; a null term means the tag has no value */
        Equals,
        /** a value equals one element of the term, a collection */
        IN,
        /** a value starts with the term; an empty term means the tag has a value */
        StartsWith
    }

    private final String             tag;

    private final SearchTermOperator operator;

    private final Object             term;

    /**
     * @param tag the key of the tag
     * @param operator the comparison
     * @param term the term to compare with
     */
    public SearchCondition( String tag, SearchTermOperator operator, Object term ) {
        this.tag = tag;
        this.operator = operator;
        this.term = term;
    }

    /**
     * @return the key of the tag
     */
    public String getTag() {
        return tag;
    }

    /**
     * @return the comparison
     */
    public SearchTermOperator getOperator() {
        return operator;
    }

    /**
     * @return the term
     */
    public Object getTerm() {
        return term;
    }

    @Override
    public Type getType() {
        return Type.Condition;
    }

    @Override
    public String toString() {
        return tag + " " + operator + " " + term;
    }
}
