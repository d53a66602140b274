/*
 * Stand-in for the host framework's SearchID: names a search, so that a result can be cached and
 * paged under that name.
 */
package com.inet.search.command;

/**
 * The name of a search.
 */
public class SearchID {

    private final String id;

    /**
     * @param id the name
     */
    public SearchID( String id ) {
        this.id = id;
    }

    /**
     * @param id the name as a number
     */
    public SearchID( int id ) {
        this( String.valueOf( id ) );
    }

    @Override
    public boolean equals( Object obj ) {
        return obj instanceof SearchID && ( (SearchID)obj ).id.equals( id );
    }

    @Override
    public int hashCode() {
        return id.hashCode();
    }

    @Override
    public String toString() {
        return id;
    }
}
