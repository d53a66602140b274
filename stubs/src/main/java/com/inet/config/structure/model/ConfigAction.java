/*
 * Stand-in for the host framework's ConfigAction: a button of a configuration page or dialog.
 */
package com.inet.config.structure.model;

/**
 * A button.
 */
public class ConfigAction {

    private final String key;

    private final String displayName;

    /**
     * @param key the key of the action
     * @param displayName the text of the button
     */
    public ConfigAction( String key, String displayName ) {
        this.key = key;
        this.displayName = displayName;
    }
}
