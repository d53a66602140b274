/*
 * Stand-in for the host framework's id tokenizer: the whole value is one token.
 */
package com.inet.search.tokenizers;

import java.util.Collection;
import java.util.Collections;

import com.inet.search.SearchDataType;

/**
 * Keeps an id value as one token.
 */
public class GuidTokenizer extends SearchTokenizer {

    /** The shared instance. */
    public static final GuidTokenizer INSTANCE = new GuidTokenizer();

    @Override
    public Collection<String> tokenize( Object value ) {
        return value == null ? Collections.emptyList() : Collections.singletonList( value.toString() );
    }

    @Override
    public SearchDataType getDataType() {
        return SearchDataType.ID;
    }
}
