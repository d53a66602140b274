/*
 * Stand-in for the host framework's tokenizer base: splits a value of a search tag into the tokens
 * that a text search matches.
 */
package com.inet.search.tokenizers;

import java.util.Collection;

import com.inet.search.SearchDataType;

/**
 * Splits values into search tokens.
 */
public abstract class SearchTokenizer {

    /**
     * @param value the value, may be null
     * @return the tokens, empty for null
     */
    public abstract Collection<String> tokenize( Object value );

    /**
     * @return the data type of a tag that only names this tokenizer
     */
    public abstract SearchDataType getDataType();
}
