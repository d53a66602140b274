/*
 * Stand-in for the host framework's TokenMatcher: something a text search phrase can name before
 * its ':' (a search tag, or a matcher that builds its own condition).
 */
package com.inet.search.command;

import com.inet.search.SearchDataType;

/**
 * A name that a search phrase can use as "name:value".
 */
public interface TokenMatcher {

    /**
     * @return the key, the name in a generic phrase
     */
    String getTag();

    /**
     * @return the name in a phrase of the current locale
     */
    String getDisplayName();

    /**
     * @return whether the name is offered to the user as a suggestion
     */
    default boolean isSuggestedTag() {
        return false;
    }

    /**
     * @return the kind of value the name takes
     */
    default SearchDataType getDataType() {
        return SearchDataType.String;
    }
}
