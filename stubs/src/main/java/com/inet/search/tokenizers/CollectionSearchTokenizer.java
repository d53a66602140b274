/*
 * Stand-in for the host framework's collection tokenizer: each element of a collection value is one
 * token.
 */
package com.inet.search.tokenizers;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import com.inet.search.SearchDataType;

/**
 * Makes one token of each element of a collection.
 */
public class CollectionSearchTokenizer implements SearchTokenizer {

    @Override
    public Collection<String> tokens( Object value, int type ) {
        List<String> tokens = new ArrayList<>();
        if( value instanceof Collection ) {
            for( Object element : (Collection<?>)value ) {
                if( element != null ) {
                    tokens.add( element.toString() );
                }
            }
        } else if( value != null ) {
            tokens.add( value.toString() );
        }
        return tokens;
    }

    @Override
    public SearchDataType getDataType() {
        return SearchDataType.StringMap;
    }
}
