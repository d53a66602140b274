/*
 * Stand-in for the host framework's SearchDataType: the kind of value a search tag holds.
 */
package com.inet.search;

/**
 * The kind of value of a search tag.
 */
public enum SearchDataType {
    /** free text, split into words */
    String,
    /** a whole number */
    Integer,
    /** a point in time in milliseconds */
    Date,
    /** an id, compared as a whole */
    ID,
    /** a whole number that names an entry of the tag's map data */
    IntegerMap,
    /** a string that names an entry of the tag's map data */
    StringMap
}
