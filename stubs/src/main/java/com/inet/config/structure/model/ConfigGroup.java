/*
 * Stand-in for the host framework's ConfigGroup: the top level of the configuration structure; a
 * page includes groups by key.
 */
package com.inet.config.structure.model;

/**
 * A group of configuration categories.
 */
public class ConfigGroup {

    private final int    sortId;

    private final String key;

    private final String displayName;

    /**
     * @param sortId the position among the groups
     * @param key the key
     * @param displayName the name shown
     */
    public ConfigGroup( int sortId, String key, String displayName ) {
        this.sortId = sortId;
        this.key = key;
        this.displayName = displayName;
    }

    /**
     * @return the position among the groups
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

    /**
     * @return the name shown
     */
    public String getDisplayName() {
        return displayName;
    }
}
