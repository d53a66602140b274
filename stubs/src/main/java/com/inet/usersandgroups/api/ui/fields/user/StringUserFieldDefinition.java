/*
 * Stand-in for the host framework's StringUserFieldDefinition: a user field shown as a text.
 */
package com.inet.usersandgroups.api.ui.fields.user;

import com.inet.usersandgroups.api.UserField;

/**
 * The definition of a user field whose value is a text.
 */
public class StringUserFieldDefinition extends UserFieldDefinition<String> {

    /** The kind of input of this definition. */
    public static final String FIELD_TYPE = "string";

    /**
     * @param panelKey the key of the panel the field is shown in
     * @param field the user field
     * @param priority the position in the panel
     */
    public StringUserFieldDefinition( String panelKey, UserField<String> field, int priority ) {
        super( panelKey, field, FIELD_TYPE, priority );
    }

    /**
     * @param panelKey the key of the panel the field is shown in
     * @param priority the position in the panel
     * @param field the user field
     */
    public StringUserFieldDefinition( String panelKey, int priority, UserField<String> field ) {
        this( panelKey, field, priority );
    }

    /**
     * @param panelKey the key of the panel the field is shown in
     * @param field the user field
     * @param fieldType the kind of input the client shows, e.g. "fieldtype_multiline"
     * @param priority the position in the panel
     */
    public StringUserFieldDefinition( String panelKey, UserField<String> field, String fieldType, int priority ) {
        super( panelKey, field, fieldType, priority );
    }

    @Override
    public String convertFromString( String value ) {
        return value;
    }
}
