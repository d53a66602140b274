/*
 * Stand-in for the host framework's CurrencyUserFieldDefinition: a user field shown as an amount of money.
 */
package com.inet.usersandgroups.api.ui.fields.user;

import com.inet.usersandgroups.api.UserField;

/**
 * The definition of a user field whose value is an amount of money.
 */
public class CurrencyUserFieldDefinition extends UserFieldDefinition<Double> {

    /** The kind of input of this definition. */
    public static final String FIELD_TYPE = "currency";

    /**
     * @param panelKey the key of the panel the field is shown in
     * @param field the user field
     * @param priority the position in the panel
     */
    public CurrencyUserFieldDefinition( String panelKey, UserField<Double> field, int priority ) {
        super( panelKey, field, FIELD_TYPE, priority );
    }

    @Override
    public Double convertFromString( String value ) {
        return value == null || value.isEmpty() ? null : Double.valueOf( value );
    }
}
