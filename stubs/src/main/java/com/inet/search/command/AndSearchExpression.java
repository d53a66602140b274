/*
 * Stand-in for the host framework's AndSearchExpression: a list of expressions that must all be
 * true; it is also the expression list of a search command.
 */
package com.inet.search.command;

import java.util.ArrayList;

import com.inet.search.index.IndexSearchEngine;

/**
 * True if all its expressions are true; an empty one is true. A {@link SubtractSearchExpression}
 * in it removes its hits from the others.
 */
public class AndSearchExpression extends ArrayList<SearchExpression> implements SearchExpression {

    private static final long serialVersionUID = 1L;

    @Override
    public Type getType() {
        return Type.And;
    }

    /**
     * {@inheritDoc} The expressions are written one after the other, separated by blanks; a
     * search command reads such a phrase back as an AND.
     */
    @Override
    public void toPhrase( StringBuilder phrase, IndexSearchEngine<?> searchEngine, boolean toGenericLocale ) {
        for( int i = 0; i < size(); i++ ) {
            if( i > 0 ) {
                phrase.append( ' ' );
            }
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
