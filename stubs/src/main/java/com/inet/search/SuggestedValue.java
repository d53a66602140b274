/*
 * Stand-in for the host framework's SuggestedValue: a completion offered for the last part of a
 * search phrase that is being typed.
 */
package com.inet.search;

/**
 * A suggestion: a tag name, or a value of a tag, and the phrase with the suggestion in place of
 * its last part.
 */
public class SuggestedValue {

    private final String tag;

    private final String tagDisplayName;

    private final String value;

    private final String phrase;

    /**
     * @param tag the key of the tag or token matcher
     * @param tagDisplayName its display name
     * @param value the display value suggested, null if the tag itself is suggested
     * @param phrase the whole phrase with the suggestion in place of its last part
     */
    public SuggestedValue( String tag, String tagDisplayName, String value, String phrase ) {
        this.tag = tag;
        this.tagDisplayName = tagDisplayName;
        this.value = value;
        this.phrase = phrase;
    }

    /**
     * @return the key of the tag or token matcher
     */
    public String getTag() {
        return tag;
    }

    /**
     * @return the display name of the tag
     */
    public String getTagDisplayName() {
        return tagDisplayName;
    }

    /**
     * @return the display value suggested, null if the tag itself is suggested
     */
    public String getValue() {
        return value;
    }

    /**
     * @return the whole phrase with the suggestion in place of its last part
     */
    public String getPhrase() {
        return phrase;
    }

    @Override
    public String toString() {
        return phrase;
    }
}
