/*
 * Stand-in for the host framework's ConfigConditionAction: a client-side rule that enables, shows
 * or sets a field while a condition holds.
 */
package com.inet.config.structure.model;

/**
 * A rule for a field.
 */
public class ConfigConditionAction {

    /**
     * What a rule does with its field.
     */
    public enum Action {
        /** the field is enabled while the condition holds */
        Enable,
        /** the field is shown while the condition holds */
        Visible,
        /** the field gets the value while the condition holds */
        SetValue
    }

    private final Action          action;

    private final String          key;

    private final ConfigCondition condition;

    private final String          value;

    /**
     * @param action what the rule does
     * @param key the key of the field
     * @param condition the condition
     */
    public ConfigConditionAction( Action action, String key, ConfigCondition condition ) {
        this( action, key, condition, null );
    }

    /**
     * @param action what the rule does
     * @param key the key of the field
     * @param condition the condition
     * @param value the value set, for {@link Action#SetValue}
     */
    public ConfigConditionAction( Action action, String key, ConfigCondition condition, String value ) {
        this.action = action;
        this.key = key;
        this.condition = condition;
        this.value = value;
    }
}
