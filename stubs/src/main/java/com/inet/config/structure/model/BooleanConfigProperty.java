/*
 * Stand-in for the host framework's BooleanConfigProperty: a check box field.
 */
package com.inet.config.structure.model;

/**
 * A check box field.
 */
public class BooleanConfigProperty extends ConfigProperty {

    /**
     * @param sortId the position among the fields of the group
     * @param key the key of the value
     * @param type the kind of the field ("Boolean")
     * @param label the text shown beside the field
     * @param value the value shown ("true" or "false"), null for the default
     * @param tooltip the tooltip, may be null
     * @param defaultValue the value when none is given
     */
    public BooleanConfigProperty( int sortId, String key, String type, String label, String value, String tooltip, String defaultValue ) {
        super( sortId, key, type, label, value != null ? value : defaultValue, tooltip, null );
    }
}
