/*
 * Stand-in for the host framework's tokenizer: splits a value of a search tag into the tokens
 * that a text search matches.
 */
package com.inet.search.tokenizers;

import java.util.Collection;

import com.inet.search.SearchDataType;

/**
 * Splits values into search tokens.
 */
@FunctionalInterface
public interface SearchTokenizer {

    /** Tokenizing a value of an entry for the index. */
    int TYPE_INDEX  = 0;

    /** Tokenizing the text of a search term. */
    int TYPE_SEARCH = 1;

    /** Tokenizing a quoted phrase of a search. */
    int TYPE_PHRASE = 2;

    /**
     * @param value the value, may be null
     * @param type what the tokens are for: {@link #TYPE_INDEX} for a value of an entry,
     *            {@link #TYPE_SEARCH} or {@link #TYPE_PHRASE} for the text of a search
     * @return the tokens, empty for null
     */
    Collection<String> tokens( Object value, int type );

    /**
     * @param value the value of an entry, may be null
     * @return the tokens the index holds for it, empty for null
     */
    default Collection<String> tokenize( Object value ) {
        return tokens( value, TYPE_INDEX );
    }

    /**
     * @return the data type of a tag that only names this tokenizer
     */
    default SearchDataType getDataType() {
        return SearchDataType.String;
    }
}
