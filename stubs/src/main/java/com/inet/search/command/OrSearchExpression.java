/*
 * Stand-in for the host framework's OrSearchExpression: a list of expressions of which one must
 * be true.
 */
package com.inet.search.command;

import java.util.ArrayList;

import com.inet.search.index.IndexSearchEngine;

/**
 * True if any of its expressions is true; an empty one is false.
 */
public class OrSearchExpression extends ArrayList<SearchExpression> implements SearchExpression {

    private static final long serialVersionUID = 1L;

    @Override
    public Type getType() {
        return Type.Or;
    }

    /**
     * {@inheritDoc} The form is "(a OR b)".
     */
    @Override
    public void toPhrase( StringBuilder phrase, IndexSearchEngine<?> searchEngine, boolean toGenericLocale ) {
        TextSearchCommandBuilder.appendList( phrase, this, " OR ", searchEngine, toGenericLocale );
    }

    @Override
    public boolean equals( Object obj ) {
        return obj instanceof SearchExpression && ( (SearchExpression)obj ).getType() == getType() && super.equals( obj );
    }

    @Override
    public int hashCode() {
        return super.hashCode() + getType().ordinal();
    }
}
