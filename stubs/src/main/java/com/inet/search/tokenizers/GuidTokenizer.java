/*
 * Stand-in for the host framework's id tokenizer: the whole value is one token (each element of a
 * collection is one).
 */
package com.inet.search.tokenizers;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import com.inet.search.SearchDataType;

/**
 * Keeps an id value as one token.
 */
public class GuidTokenizer implements SearchTokenizer {

    /** The shared instance. */
    public static final GuidTokenizer INSTANCE = new GuidTokenizer();

    @Override
    public Collection<String> tokens( Object value, int type ) {
        if( value instanceof Collection ) {
            List<String> tokens = new ArrayList<>();
            for( Object element : (Collection<?>)value ) {
                if( element != null ) {
                    tokens.add( element.toString() );
                }
            }
            return tokens;
        }
        return value == null ? Collections.emptyList() : Collections.singletonList( value.toString() );
    }

    @Override
    public SearchDataType getDataType() {
        return SearchDataType.ID;
    }
}
