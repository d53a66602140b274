/*
 * Stand-in for the host framework's FieldUtils: helpers for select fields.
 */
package com.inet.field;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Helpers for select fields.
 */
public class FieldUtils {

    /**
     * One page of the options of a map of values, sorted by label.
     * @param searchTerm only values whose label contains it (without case), null or "" for all
     * @param currentSize the number of options the client has already, the index of the first one
     *            to give
     * @param chunkSize the most options to give
     * @param values the labels by value
     * @return the page and the number of all matching options
     */
    public static SelectOptionResult getOptions( String searchTerm, int currentSize, int chunkSize, Map<?, String> values ) {
        List<SelectOption> matches = new ArrayList<>();
        String term = searchTerm == null ? "" : searchTerm.toLowerCase();
        for( Map.Entry<?, String> entry : values.entrySet() ) {
            String label = entry.getValue() == null ? "" : entry.getValue();
            if( label.toLowerCase().contains( term ) ) {
                matches.add( new SelectOption( String.valueOf( entry.getKey() ), label ) );
            }
        }
        matches.sort( ( a, b ) -> String.CASE_INSENSITIVE_ORDER.compare( a.getLabel(), b.getLabel() ) );
        int from = Math.min( Math.max( currentSize, 0 ), matches.size() );
        return new SelectOptionResult( matches.size(), matches.subList( from, Math.min( from + chunkSize, matches.size() ) ) );
    }
}
