/*
 * Stand-in for the host framework's text tokenizer: lower-case words of letters and digits.
 */
package com.inet.search.tokenizers;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import com.inet.search.SearchDataType;

/**
 * Splits text into lower-case words.
 */
public class TextSearchTokenizer implements SearchTokenizer {

    /** The shared instance. */
    public static final TextSearchTokenizer DEFAULT = new TextSearchTokenizer();

    /**
     * {@inheritDoc} The words come in the order of the text; the kind of use does not change them.
     */
    @Override
    public List<String> tokens( Object value, int type ) {
        List<String> tokens = new ArrayList<>();
        if( value == null ) {
            return tokens;
        }
        StringBuilder word = new StringBuilder();
        String text = value.toString();
        for( int i = 0; i < text.length(); i++ ) {
            char ch = text.charAt( i );
            if( Character.isLetterOrDigit( ch ) ) {
                word.append( ch );
            } else if( word.length() > 0 ) {
                tokens.add( word.toString().toLowerCase( Locale.ROOT ) );
                word.setLength( 0 );
            }
        }
        if( word.length() > 0 ) {
            tokens.add( word.toString().toLowerCase( Locale.ROOT ) );
        }
        return tokens;
    }

    /**
     * The normal form of a phrase: its words, lower case, separated by single blanks.
     * @param text the text, may be null
     * @return the normal form, empty for null
     */
    public static String normalize( Object text ) {
        return String.join( " ", DEFAULT.tokens( text, TYPE_PHRASE ) );
    }

    @Override
    public SearchDataType getDataType() {
        return SearchDataType.String;
    }
}
