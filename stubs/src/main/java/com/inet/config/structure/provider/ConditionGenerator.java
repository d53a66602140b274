/*
 * Stand-in for the host framework's ConditionGenerator: builds the conditions and rules of
 * configuration fields, e.g. createCondition().property( "a" ).equals().value( "x" ).
 */
package com.inet.config.structure.provider;

import com.inet.config.structure.model.ConfigCondition;
import com.inet.config.structure.model.ConfigConditionAction;
import com.inet.config.structure.model.ConfigConditionAction.Action;

/**
 * Builds conditions and rules.
 */
public class ConditionGenerator {

    /**
     * @return a builder of a condition
     */
    public ConditionBuilder createCondition() {
        return new ConditionBuilder( null );
    }

    /**
     * @return the condition that never holds
     */
    public ConfigCondition alwaysFalse() {
        return ConfigCondition.FALSE;
    }

    /**
     * @param condition the condition
     * @param key the key of the field
     * @return the rule that shows the field while the condition holds
     */
    public ConfigConditionAction visibleActionFor( ConfigCondition condition, String key ) {
        return new ConfigConditionAction( Action.Visible, key, condition );
    }

    /**
     * @param condition the condition
     * @param key the key of the field
     * @return the rule that enables the field while the condition holds
     */
    public ConfigConditionAction enableActionFor( ConfigCondition condition, String key ) {
        return new ConfigConditionAction( Action.Enable, key, condition );
    }

    /**
     * @param condition the condition
     * @param key the key of the field
     * @param value the value
     * @return the rule that sets the field to the value while the condition holds
     */
    public ConfigConditionAction setValueActionFor( ConfigCondition condition, String key, String value ) {
        return new ConfigConditionAction( Action.SetValue, key, condition, value );
    }

    /**
     * Builds one condition.
     */
    public static class ConditionBuilder {

        private final String property;

        private ConditionBuilder( String property ) {
            this.property = property;
        }

        /**
         * @param key the key of the compared field
         * @return the builder of the comparison
         */
        public ConditionBuilder property( String key ) {
            return new ConditionBuilder( key );
        }

        /**
         * @return the builder of the comparison for equality
         */
        public ConditionBuilder equals() {
            return this;
        }

        /**
         * @param value the value compared with; an enum compares by its name, anything else by its
         *            text
         * @return the condition that the field equals the value
         */
        public ConfigCondition value( Object value ) {
            String text = value instanceof Enum ? ( (Enum<?>)value ).name() : String.valueOf( value );
            return new ConfigCondition( "equals", property, text, null );
        }

        /**
         * @param conditions the conditions
         * @return the condition that all hold
         */
        public ConfigCondition and( ConfigCondition[] conditions ) {
            return new ConfigCondition( "and", null, null, conditions );
        }

        /**
         * @param conditions the conditions
         * @return the condition that one holds
         */
        public ConfigCondition or( ConfigCondition[] conditions ) {
            return new ConfigCondition( "or", null, null, conditions );
        }

        /**
         * @param condition the condition
         * @return the condition that it does not hold
         */
        public ConfigCondition not( ConfigCondition condition ) {
            return new ConfigCondition( "not", null, null, new ConfigCondition[] { condition } );
        }
    }
}
