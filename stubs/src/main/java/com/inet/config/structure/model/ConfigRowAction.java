/*
 * Stand-in for the host framework's ConfigRowAction: the dialog that adds (or edits) a row of an
 * item list, with its category, property groups, fields per group and client-side rules.
 */
package com.inet.config.structure.model;

import java.util.List;
import java.util.Map;

/**
 * A row dialog of an item list.
 */
public class ConfigRowAction {

    private final ConfigAction                      action;

    private final ConfigCondition                   condition;

    private final ConfigCategory                    category;

    private final List<ConfigPropertyGroup>         propertyGroups;

    private final Map<String, List<ConfigProperty>> properties;

    private final List<ConfigConditionAction>       conditions;

    /**
     * @param action the button that opens the dialog
     * @param condition when the button is available, null for always
     * @param category the category of the dialog, the key its values are validated under
     * @param propertyGroups the groups of the dialog
     * @param properties the fields of each group, by group key
     * @param conditions the rules that show, enable or set fields
     */
    public ConfigRowAction( ConfigAction action, ConfigCondition condition, ConfigCategory category, List<ConfigPropertyGroup> propertyGroups,
                            Map<String, List<ConfigProperty>> properties, List<ConfigConditionAction> conditions ) {
        this.action = action;
        this.condition = condition;
        this.category = category;
        this.propertyGroups = propertyGroups;
        this.properties = properties;
        this.conditions = conditions;
    }
}
