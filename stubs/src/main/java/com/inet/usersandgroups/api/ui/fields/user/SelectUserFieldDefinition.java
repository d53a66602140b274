/*
 * Stand-in for the host framework's SelectUserFieldDefinition: a user field shown as a choice of values.
 */
package com.inet.usersandgroups.api.ui.fields.user;

import com.inet.usersandgroups.api.UserField;

/**
 * The definition of a user field whose value is a choice of values.
 * @param <T> the type of the field's value
 */
public class SelectUserFieldDefinition<T> extends UserFieldDefinition<T> {

    /** The kind of input of this definition. */
    public static final String FIELD_TYPE = "select";

    /**
     * @param panelKey the key of the panel the field is shown in
     * @param field the user field
     * @param priority the position in the panel
     */
    public SelectUserFieldDefinition( String panelKey, UserField<T> field, int priority ) {
        super( panelKey, field, FIELD_TYPE, priority );
    }
}
