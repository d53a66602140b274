/*
 * Stand-in for the host framework's FieldValue: the value of a field as the user manager's client
 * gets it (the value in string form) and whether it can be edited.
 */
package com.inet.usersandgroups.api.ui.fields.values;

import com.inet.annotations.JsonData;

/**
 * The client form of a field value.
 * @param <V> the type of the field's value
 * @param <D> the type of the data the client shows for it
 */
@JsonData
public class FieldValue<V, D> {

    private String  value;

    private boolean enabled = true;

    /**
     * @param value the value in string form
     */
    public FieldValue( String value ) {
        this.value = value;
    }

    /**
     * @return the value in string form
     */
    public String getValue() {
        return value;
    }

    /**
     * @param value the value in string form
     */
    public void setValue( String value ) {
        this.value = value;
    }

    /**
     * @return whether the value can be edited
     */
    public boolean isEnabled() {
        return enabled;
    }

    /**
     * @param enabled whether the value can be edited
     */
    public void setEnabled( boolean enabled ) {
        this.enabled = enabled;
    }
}
