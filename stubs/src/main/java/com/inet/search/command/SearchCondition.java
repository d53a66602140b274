/*
 * Stand-in for the host framework's SearchCondition: a condition on the value of one search tag,
 * or on any tag of a free text search.
 */
package com.inet.search.command;

import java.util.Arrays;
import java.util.Collection;
import java.util.Objects;

import com.inet.search.index.IndexSearchEngine;

/**
 * A condition on one tag: the value of the tag (left operand) compared with the term (right
 * operand). Without a tag the condition is a free text search over the tags of a positive
 * priority.
 */
public class SearchCondition implements SearchExpression {

    /**
     * How the term is compared with the values of the tag. Values and terms compare as numbers
     * when both are numbers, as points in time on date tags, and otherwise by their string form,
     * without case unless the tag is case sensitive. A tag with several values (a collection) has
     * the condition if one of them has it.
     */
    public enum SearchTermOperator {
        /** a value equals the term; a null term means the tag has no value */
        Equals,
        /** a value equals one element of the term, a collection or array */
        IN,
        /** a value starts with the term; on text tags each word of the term starts a word of the
         * value; an empty term means the tag has a value */
        StartsWith,
        /** no value equals the term; a null term means the tag has a value */
        Unequals,
        /** a value is greater than the term */
        GT,
        /** a value is greater than or equal to the term */
        GE,
        /** a value is less than the term */
        LT,
        /** a value is less than or equal to the term */
        LE,
        /** a value lies between the two elements of the term (array or list), both included */
        BETWEEN
    }

    private final String             tag;

    private final SearchTermOperator operator;

    private final Object             term;

    private final boolean            fromQueryString;

    /**
     * @param tag the key of the tag, null for a free text search over all tags
     * @param operator the comparison
     * @param term the term to compare with
     */
    public SearchCondition( String tag, SearchTermOperator operator, Object term ) {
        this( tag, operator, term, false );
    }

    /**
     * @param leftOperand the key of the tag, null for a free text search over all tags
     * @param operator the comparison
     * @param rightOperand the term to compare with
     * @param fromQueryString true if the condition was read from a search phrase of a user: then an
     *            Equals on a text tag looks for the phrase within the text, and map values also
     *            match by their display name; false if the code built it with exact values
     */
    public SearchCondition( String leftOperand, SearchTermOperator operator, Object rightOperand, boolean fromQueryString ) {
        this.tag = leftOperand;
        this.operator = operator;
        this.term = rightOperand;
        this.fromQueryString = fromQueryString;
    }

    /**
     * @return the key of the tag
     */
    public String getTag() {
        return tag;
    }

    /**
     * @return the key of the tag, null for a free text search
     */
    public String getLeftOperand() {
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
        return getRightOperand();
    }

    /**
     * @return the term the values are compared with
     */
    public Object getRightOperand() {
        return term;
    }

    /**
     * @return true if the condition was read from a search phrase of a user
     */
    public boolean isFromQueryString() {
        return fromQueryString;
    }

    @Override
    public Type getType() {
        return Type.Condition;
    }

    /**
     * {@inheritDoc} The form is "tag:value", "tag:&gt;=value" and so on, see
     * {@link TextSearchCommandBuilder}.
     */
    @Override
    public void toPhrase( StringBuilder phrase, IndexSearchEngine<?> searchEngine, boolean toGenericLocale ) {
        TextSearchCommandBuilder.appendCondition( phrase, tag, operator, getRightOperand(), searchEngine, toGenericLocale );
    }

    @Override
    public boolean equals( Object obj ) {
        if( obj == null || obj.getClass() != getClass() ) {
            return false;
        }
        SearchCondition other = (SearchCondition)obj;
        return Objects.equals( tag, other.tag ) && operator == other.operator && termEquals( term, other.term );
    }

    @Override
    public int hashCode() {
        Object t = term instanceof Object[] ? Arrays.asList( (Object[])term ) : term;
        return Objects.hash( tag, operator, t instanceof Collection ? Integer.valueOf( ( (Collection<?>)t ).size() ) : t );
    }

    private static boolean termEquals( Object a, Object b ) {
        if( a instanceof Object[] && b instanceof Object[] ) {
            return Arrays.deepEquals( (Object[])a, (Object[])b );
        }
        return Objects.equals( a, b );
    }

    @Override
    public String toString() {
        return tag + " " + operator + " " + ( term instanceof Object[] ? Arrays.toString( (Object[])term ) : term );
    }
}
