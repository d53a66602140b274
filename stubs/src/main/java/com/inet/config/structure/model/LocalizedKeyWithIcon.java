/*
 * Stand-in for the host framework's LocalizedKeyWithIcon: a key with its text and an icon.
 */
package com.inet.config.structure.model;

/**
 * A key with its display name and icon.
 */
public class LocalizedKeyWithIcon extends LocalizedKey {

    private final String icon;

    /**
     * @param key the key
     * @param displayName the text shown for the key
     * @param icon the URL of the icon, relative to the server
     */
    public LocalizedKeyWithIcon( String key, String displayName, String icon ) {
        super( key, displayName );
        this.icon = icon;
    }
}
