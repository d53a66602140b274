/*
 * Stand-in for the host framework's ConfigProperty: one field of a configuration page (its key,
 * kind, label and value), as the providers build it; the start writes it as JSON.
 */
package com.inet.config.structure.model;

/**
 * A field of a configuration page.
 */
public class ConfigProperty {

    private final int    sortId;

    private final String key;

    private final String type;

    private final String label;

    private final Object value;

    private final String tooltip;

    private final String placeholder;

    /**
     * @param sortId the position among the fields of the group
     * @param key the key of the value
     * @param type the kind of the field, for example "SimpleText", "Boolean" or "Hidden"
     * @param label the text shown beside the field
     * @param value the value shown
     * @param tooltip the tooltip, may be null
     * @param placeholder the text shown in an empty field, may be null
     */
    public ConfigProperty( int sortId, String key, String type, String label, Object value, String tooltip, String placeholder ) {
        this.sortId = sortId;
        this.key = key;
        this.type = type;
        this.label = label;
        this.value = value;
        this.tooltip = tooltip;
        this.placeholder = placeholder;
    }

    /**
     * @return the position among the fields of the group
     */
    public int getSortId() {
        return sortId;
    }

    /**
     * @return the key of the value
     */
    public String getKey() {
        return key;
    }

    /**
     * @return the value shown
     */
    public Object getValue() {
        return value;
    }
}
