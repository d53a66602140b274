/*
 * Stand-in for the host framework's ConfigValidator: common checks of the values in a provider's
 * validate; each failed check adds an Invalid message for the field.
 */
package com.inet.config.structure.provider;

import java.util.List;

import com.inet.config.structure.model.ConfigValidationMsg;

/**
 * Checks values.
 */
public class ConfigValidator {

    private final List<ConfigValidationMsg> messages;

    private final ConfigStructureSettings   settings;

    /**
     * @param messages the list the messages are added to
     * @param settings the values checked
     */
    public ConfigValidator( List<ConfigValidationMsg> messages, ConfigStructureSettings settings ) {
        this.messages = messages;
        this.settings = settings;
    }

    /**
     * Refuses an empty or blank value.
     * @param key the key of the field
     */
    public void checkNotEmpty( String key ) {
        String value = settings.getValue( key );
        if( value == null || value.trim().isEmpty() ) {
            messages.add( new ConfigValidationMsg( ConfigValidationMsg.Type.Invalid, "The value must not be empty.", key ) );
        }
    }

    /**
     * Refuses a value whose length is outside the range; no value counts as length 0.
     * @param key the key of the field
     * @param min the least length
     * @param max the greatest length
     */
    public void validateStringLength( String key, int min, int max ) {
        String value = settings.getValue( key );
        int length = value == null ? 0 : value.length();
        if( length < min || length > max ) {
            messages.add( new ConfigValidationMsg( ConfigValidationMsg.Type.Invalid, "The value must have " + min + " to " + max + " characters.", key ) );
        }
    }
}
