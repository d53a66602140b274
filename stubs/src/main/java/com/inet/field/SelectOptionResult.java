/*
 * Stand-in for the host framework's SelectOptionResult: one page of select box options and the
 * number of all matching options.
 */
package com.inet.field;

import java.util.ArrayList;
import java.util.List;

import com.inet.annotations.JsonData;

/**
 * A page of options.
 * @param <T> the type of the values of the options
 */
@JsonData
public class SelectOptionResult<T> {

    private int                         totalCount;

    private List<SelectOption<T>> options;

    /**
     * @param totalCount the number of all matching options
     * @param options the options of this page
     */
    @SuppressWarnings( { "unchecked", "rawtypes" } )
    public SelectOptionResult( int totalCount, List<? extends SelectOption> options ) {
        this.totalCount = totalCount;
        this.options = new ArrayList<>( (List)options );
    }

    /**
     * @return the number of all matching options
     */
    public int getTotalCount() {
        return totalCount;
    }

    /**
     * @return the options of this page
     */
    public List<SelectOption<T>> getOptions() {
        return options;
    }
}
