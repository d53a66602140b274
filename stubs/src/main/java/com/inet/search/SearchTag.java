/*
 * Stand-in for the host framework's SearchTag: a named, typed value of the entries of a search
 * index, with its tokenizer, search priority and display name; map tags offer their values as a
 * map of key to display name. A tag is also the token matcher of its own name in a text search;
 * tags with a display name or a positive priority are offered to the user (suggested), the others
 * are internal.
 */
package com.inet.search;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import com.inet.search.command.TokenMatcher;
import com.inet.search.tokenizers.SearchTokenizer;
import com.inet.search.tokenizers.TextSearchTokenizer;

/**
 * A tag of a search index.
 */
public class SearchTag implements TokenMatcher {

    private final String           key;

    private final SearchDataType   dataType;

    private final boolean          caseSensitive;

    private final SearchTokenizer  tokenizer;

    private final int              priority;

    private final Supplier<String> displayName;

    private final boolean          suggestValues;

    /**
     * @param key the key of the tag
     * @param dataType the kind of value
     * @param caseSensitive whether text values are compared with their case
     * @param priority the weight of the tag in a search, higher first
     */
    public SearchTag( String key, SearchDataType dataType, boolean caseSensitive, int priority ) {
        this( key, dataType, caseSensitive, null, priority, null, false );
    }

    /**
     * @param key the key of the tag
     * @param dataType the kind of value
     * @param caseSensitive whether text values are compared with their case
     * @param priority the weight of the tag in a search, higher first
     * @param displayName gives the display name in the current locale
     */
    public SearchTag( String key, SearchDataType dataType, boolean caseSensitive, int priority, Supplier<String> displayName ) {
        this( key, dataType, caseSensitive, null, priority, displayName, false );
    }

    /**
     * @param key the key of the tag
     * @param tokenizer splits values into tokens; it also gives the kind of value
     * @param priority the weight of the tag in a search, higher first
     */
    public SearchTag( String key, SearchTokenizer tokenizer, int priority ) {
        this( key, tokenizer, priority, null );
    }

    /**
     * @param key the key of the tag
     * @param tokenizer splits values into tokens; it also gives the kind of value
     * @param priority the weight of the tag in a search, higher first
     * @param displayName gives the display name in the current locale
     */
    public SearchTag( String key, SearchTokenizer tokenizer, int priority, Supplier<String> displayName ) {
        this( key, tokenizer.getDataType(), false, tokenizer, priority, displayName, false );
    }

    /**
     * @param key the key of the tag
     * @param dataType the kind of value
     * @param caseSensitive whether text values are compared with their case
     * @param tokenizer splits values into tokens
     * @param priority the weight of the tag in a search, higher first
     */
    public SearchTag( String key, SearchDataType dataType, boolean caseSensitive, SearchTokenizer tokenizer, int priority ) {
        this( key, dataType, caseSensitive, tokenizer, priority, null, false );
    }

    /**
     * @param key the key of the tag
     * @param dataType the kind of value
     * @param caseSensitive whether text values are compared with their case
     * @param tokenizer splits values into tokens, null to use each value as it is
     * @param priority the weight of the tag in a search, higher first
     * @param displayName gives the display name in the current locale, null to show the key
     * @param suggestValues whether a search offers the values of the map data as suggestions
     */
    public SearchTag( String key, SearchDataType dataType, boolean caseSensitive, SearchTokenizer tokenizer, int priority,
                      Supplier<String> displayName, boolean suggestValues ) {
        this.key = key;
        this.dataType = dataType;
        this.caseSensitive = caseSensitive;
        this.tokenizer = tokenizer;
        this.priority = priority;
        this.displayName = displayName;
        this.suggestValues = suggestValues;
    }

    /**
     * @return the key
     */
    public String getKey() {
        return key;
    }

    /**
     * @return the key, the same as {@link #getKey()}
     */
    @Override
    public String getTag() {
        return key;
    }

    /**
     * @return whether the tag is offered to the user: true if it has a display name of its own or a
     *         positive priority
     */
    @Override
    public boolean isSuggestedTag() {
        return displayName != null || priority > 0;
    }

    /**
     * @return the tokenizer, null if each value is used as it is
     */
    public SearchTokenizer getTokenizer() {
        return tokenizer;
    }

    /**
     * @return the kind of value
     */
    @Override
    public SearchDataType getDataType() {
        return dataType;
    }

    /**
     * @return whether text values are compared with their case
     */
    public boolean isCaseSensitive() {
        return caseSensitive;
    }

    /**
     * @return the weight of the tag in a search
     */
    public int getPriority() {
        return priority;
    }

    /**
     * @return whether a search offers the values of the map data as suggestions
     */
    public boolean isSuggestValues() {
        return suggestValues;
    }

    /**
     * @return the display name in the current locale, the key if the tag has none
     */
    @Override
    public String getDisplayName() {
        String name = displayName != null ? displayName.get() : null;
        return name != null ? name : key;
    }

    /**
     * The values of a map tag: value key to display name. Tags of other kinds have none.
     * @return the map, null if the tag has no map data
     */
    @SuppressWarnings( "rawtypes" )
    public Map getMapData() {
        return null;
    }

    /**
     * Splits a value into the tokens a text search matches.
     * @param value the value, may be null
     * @return the tokens
     */
    public Collection<String> tokenize( Object value ) {
        return tokenize( value, SearchTokenizer.TYPE_INDEX );
    }

    /**
     * Splits a value into tokens.
     * @param value the value, may be null
     * @param type what the tokens are for, one of the TYPE_ constants of {@link SearchTokenizer}
     * @return the tokens; without a tokenizer the string form of the value, or of each element of a
     *         collection
     */
    public Collection<String> tokenize( Object value, int type ) {
        if( value == null ) {
            return Collections.emptyList();
        }
        if( tokenizer != null ) {
            return tokenizer.tokens( value, type );
        }
        if( value instanceof Collection ) {
            List<String> tokens = new ArrayList<>();
            for( Object element : (Collection<?>)value ) {
                if( element != null ) {
                    tokens.add( element.toString() );
                }
            }
            return tokens;
        }
        return Collections.singletonList( value.toString() );
    }

    /**
     * Whether a value holds a phrase: its words, in their normal form, contain the words of the
     * phrase in a row.
     * @param normalizePhrase the phrase in the normal form of {@link TextSearchTokenizer#normalize(Object)}
     * @param val the value, a collection if any element may hold it
     * @return true if it holds the phrase
     */
    public boolean isPhraseContainsIn( String normalizePhrase, Object val ) {
        if( val == null ) {
            return false;
        }
        if( val instanceof Collection ) {
            for( Object element : (Collection<?>)val ) {
                if( isPhraseContainsIn( normalizePhrase, element ) ) {
                    return true;
                }
            }
            return false;
        }
        String text = ' ' + TextSearchTokenizer.normalize( val ) + ' ';
        return text.contains( ' ' + normalizePhrase + ' ' );
    }

    @Override
    public String toString() {
        return key;
    }
}
