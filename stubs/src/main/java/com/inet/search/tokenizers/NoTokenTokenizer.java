/*
 * Stand-in for the host framework's tokenizer of tags that are not part of the text index: it
 * makes no tokens, so such a tag is searched only through its own search (see ApiSearchTag).
 */
package com.inet.search.tokenizers;

import java.util.Collection;
import java.util.Collections;

import com.inet.search.SearchDataType;

/**
 * Makes no tokens; the values are compared as a whole.
 */
public class NoTokenTokenizer implements SearchTokenizer {

    @Override
    public Collection<String> tokens( Object value, int type ) {
        return Collections.emptyList();
    }

    @Override
    public SearchDataType getDataType() {
        return SearchDataType.ID;
    }
}
