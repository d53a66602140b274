/*
 * Stand-in for the host framework's ConfigCondition: a condition on the values of a page or
 * dialog that the client evaluates (a value comparison, and/or/not of conditions, or false).
 * ConditionGenerator builds them.
 */
package com.inet.config.structure.model;

import java.util.Arrays;
import java.util.List;

/**
 * A condition on field values.
 */
public class ConfigCondition {

    /** The condition that never holds. */
    public static final ConfigCondition FALSE = new ConfigCondition( "false", null, null, null );

    private final String                op;

    private final String                property;

    private final String                value;

    private final List<ConfigCondition> conditions;

    /**
     * @param op the kind: "equals", "and", "or", "not" or "false"
     * @param property the key of the compared field, for "equals"
     * @param value the compared value, for "equals"
     * @param conditions the combined conditions, for "and", "or" and "not"
     */
    public ConfigCondition( String op, String property, String value, ConfigCondition[] conditions ) {
        this.op = op;
        this.property = property;
        this.value = value;
        this.conditions = conditions == null ? null : Arrays.asList( conditions );
    }
}
