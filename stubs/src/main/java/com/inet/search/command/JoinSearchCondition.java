/*
 * Stand-in for the host framework's JoinSearchCondition: the entries whose value of a tag is the id
 * of a hit of a search in another index.
 */
package com.inet.search.command;

import java.util.LinkedHashSet;
import java.util.Objects;
import java.util.Set;

import com.inet.search.index.IndexSearchEngine;

/**
 * A condition "tag IN (hits of a command in another index)". The hits are looked up each time the
 * right operand is read, so the condition follows changes of the other index.
 */
public class JoinSearchCondition extends SearchCondition {

    private final IndexSearchEngine<?> engine;

    private final SearchCommand        command;

    private final TokenMatcher         phraseName;

    private final String               phraseValue;

    private final boolean              phraseQuoted;

    /**
     * @param leftOperand the key of the tag whose values are ids of the other index
     * @param engine the other index
     * @param command the search in the other index
     */
    public JoinSearchCondition( String leftOperand, IndexSearchEngine<?> engine, SearchCommand command ) {
        this( leftOperand, engine, command, null, null, false );
    }

    /**
     * A condition read from the phrase "name:value".
     * @param leftOperand the key of the tag whose values are ids of the other index
     * @param engine the other index
     * @param command the search in the other index
     * @param phraseName the name of the phrase
     * @param phraseValue the value of the phrase
     * @param phraseQuoted whether the value was quoted
     */
    JoinSearchCondition( String leftOperand, IndexSearchEngine<?> engine, SearchCommand command, TokenMatcher phraseName, String phraseValue,
                         boolean phraseQuoted ) {
        super( leftOperand, SearchTermOperator.IN, null, phraseName != null );
        this.engine = engine;
        this.command = command;
        this.phraseName = phraseName;
        this.phraseValue = phraseValue;
        this.phraseQuoted = phraseQuoted;
    }

    /**
     * @return the other index
     */
    public IndexSearchEngine<?> getSearchEngine() {
        return engine;
    }

    /**
     * @return the search in the other index
     */
    public SearchCommand getSearchCommand() {
        return command;
    }

    /**
     * @return the ids of the hits of the command in the other index, looked up now
     */
    @Override
    public Set<Object> getRightOperand() {
        return new LinkedHashSet<>( engine.simpleSearch( command ) );
    }

    /**
     * {@inheritDoc} A condition read from a phrase is written as that phrase; one built by code as
     * the ids it finds now.
     */
    @Override
    public void toPhrase( StringBuilder phrase, IndexSearchEngine<?> searchEngine, boolean toGenericLocale ) {
        if( phraseName != null ) {
            String name = toGenericLocale ? phraseName.getTag() : TextSearchCommandBuilder.normalizedTagDisplayName( phraseName.getDisplayName() );
            phrase.append( name ).append( ':' ).append( phraseQuoted ? TextSearchCommandBuilder.quote( phraseValue ) : phraseValue );
        } else {
            super.toPhrase( phrase, searchEngine, toGenericLocale );
        }
    }

    @Override
    public boolean equals( Object obj ) {
        if( obj == null || obj.getClass() != getClass() ) {
            return false;
        }
        JoinSearchCondition other = (JoinSearchCondition)obj;
        return Objects.equals( getLeftOperand(), other.getLeftOperand() ) && engine == other.engine && command.equals( other.command );
    }

    @Override
    public int hashCode() {
        return Objects.hash( getLeftOperand(), command );
    }

    @Override
    public String toString() {
        return getLeftOperand() + " JOIN " + engine.getName() + " " + command;
    }
}
