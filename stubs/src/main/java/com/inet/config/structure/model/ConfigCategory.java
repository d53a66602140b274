/*
 * Stand-in for the host framework's ConfigCategory: a section of a configuration group, or the
 * content of a row dialog; validation runs per category.
 */
package com.inet.config.structure.model;

/**
 * A category of property groups.
 */
public class ConfigCategory {

    private final int    sortId;

    private final String key;

    private final String displayName;

    private final String helpKey;

    /**
     * @param sortId the position among the categories
     * @param key the key
     * @param displayName the name shown
     * @param helpKey the key of the help page
     */
    public ConfigCategory( int sortId, String key, String displayName, String helpKey ) {
        this.sortId = sortId;
        this.key = key;
        this.displayName = displayName;
        this.helpKey = helpKey;
    }

    /**
     * @return the position among the categories
     */
    public int getSortId() {
        return sortId;
    }

    /**
     * @return the key
     */
    public String getKey() {
        return key;
    }
}
