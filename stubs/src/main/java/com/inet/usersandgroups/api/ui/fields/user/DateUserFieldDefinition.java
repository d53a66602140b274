/*
 * Stand-in for the host framework's DateUserFieldDefinition: a user field shown as a date in milliseconds.
 */
package com.inet.usersandgroups.api.ui.fields.user;

import com.inet.usersandgroups.api.UserField;

/**
 * The definition of a user field whose value is a date in milliseconds.
 */
public class DateUserFieldDefinition extends UserFieldDefinition<Long> {

    /** The kind of input of this definition. */
    public static final String FIELD_TYPE = "date";

    /**
     * @param panelKey the key of the panel the field is shown in
     * @param field the user field
     * @param priority the position in the panel
     */
    public DateUserFieldDefinition( String panelKey, UserField<Long> field, int priority ) {
        super( panelKey, field, FIELD_TYPE, priority );
    }

    @Override
    public Long convertFromString( String value ) {
        return value == null || value.isEmpty() ? null : Long.valueOf( value );
    }
}
