/*
 * Stand-in for the host framework's SubtractSearchExpression: a list of expressions whose hits are
 * taken away.
 */
package com.inet.search.command;

import java.util.ArrayList;
import java.util.Arrays;

import com.inet.search.index.IndexSearchEngine;

/**
 * True if none of its expressions is true. In an AND it removes the hits of its expressions from
 * the hits of the others.
 */
public class SubtractSearchExpression extends ArrayList<SearchExpression> implements SearchExpression {

    private static final long serialVersionUID = 1L;

    /**
     * @param expressions the expressions whose hits are taken away
     */
    public SubtractSearchExpression( SearchExpression... expressions ) {
        super( Arrays.asList( expressions ) );
    }

    @Override
    public Type getType() {
        return Type.Subtract;
    }

    /**
     * {@inheritDoc} Each expression is written with a leading '-'.
     */
    @Override
    public void toPhrase( StringBuilder phrase, IndexSearchEngine<?> searchEngine, boolean toGenericLocale ) {
        for( int i = 0; i < size(); i++ ) {
            if( i > 0 ) {
                phrase.append( ' ' );
            }
            phrase.append( '-' );
            TextSearchCommandBuilder.appendPart( phrase, get( i ), searchEngine, toGenericLocale );
        }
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
