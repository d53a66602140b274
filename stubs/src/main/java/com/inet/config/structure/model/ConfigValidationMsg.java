/*
 * Stand-in for the host framework's ConfigValidationMsg: a message of the validation of changed
 * values, for one field.
 */
package com.inet.config.structure.model;

/**
 * A validation message.
 */
public class ConfigValidationMsg {

    /**
     * The kind of a message.
     */
    public enum Type {
        /** the value is refused; nothing is saved */
        Invalid,
        /** a note, for example the result of a test; the values are accepted */
        Info
    }

    private final Type   type;

    private final String message;

    private final String key;

    /**
     * @param type the kind
     * @param message the text shown
     * @param key the key of the field
     */
    public ConfigValidationMsg( Type type, String message, String key ) {
        this.type = type;
        this.message = message;
        this.key = key;
    }

    /**
     * @return the kind
     */
    public Type getType() {
        return type;
    }

    /**
     * @return the text shown
     */
    public String getMessage() {
        return message;
    }

    /**
     * @return the key of the field
     */
    public String getKey() {
        return key;
    }
}
