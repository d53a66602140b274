/*
 * Stand-in for the host framework's ConfigPropertyGroup: a box of fields within a category,
 * optionally with a button.
 */
package com.inet.config.structure.model;

/**
 * A group of fields.
 */
public class ConfigPropertyGroup {

    private final int          sortId;

    private final String       key;

    private final String       displayName;

    private final ConfigAction action;

    /**
     * @param sortId the position among the groups
     * @param key the key
     */
    public ConfigPropertyGroup( int sortId, String key ) {
        this( sortId, key, null, null );
    }

    /**
     * @param sortId the position among the groups
     * @param key the key
     * @param displayName the title shown
     */
    public ConfigPropertyGroup( int sortId, String key, String displayName ) {
        this( sortId, key, displayName, null );
    }

    /**
     * @param sortId the position among the groups
     * @param key the key
     * @param displayName the title shown
     * @param action the button of the group, may be null
     */
    public ConfigPropertyGroup( int sortId, String key, String displayName, ConfigAction action ) {
        this.sortId = sortId;
        this.key = key;
        this.displayName = displayName;
        this.action = action;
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
}
