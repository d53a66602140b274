/*
 * Stand-in for the host framework's LocalizedKey: a key with the text shown for it.
 */
package com.inet.config.structure.model;

/**
 * A key with its display name.
 */
public class LocalizedKey {

    private final String key;

    private final String displayName;

    /**
     * @param key the key
     * @param displayName the text shown for the key
     */
    public LocalizedKey( String key, String displayName ) {
        this.key = key;
        this.displayName = displayName;
    }

    /**
     * @return the key
     */
    public String getKey() {
        return key;
    }

    /**
     * @return the text shown for the key
     */
    public String getDisplayName() {
        return displayName;
    }
}
