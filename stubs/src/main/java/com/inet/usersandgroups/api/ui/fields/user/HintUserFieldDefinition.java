/*
 * Stand-in for the host framework's HintUserFieldDefinition: a text shown in a panel of the user
 * manager instead of a field; it has no value of its own.
 */
package com.inet.usersandgroups.api.ui.fields.user;

import com.inet.usersandgroups.api.ui.fields.values.FieldValue;
import com.inet.usersandgroups.api.user.UserAccount;

/**
 * A hint in a panel of the user manager.
 */
public abstract class HintUserFieldDefinition extends UserFieldDefinition<String> {

    /** The kind of input of this definition. */
    public static final String FIELD_TYPE = "hint";

    /**
     * @param panelKey the key of the panel the hint is shown in
     * @param priority the position in the panel
     */
    public HintUserFieldDefinition( String panelKey, int priority ) {
        super( panelKey, "hint." + panelKey + "." + priority, FIELD_TYPE, priority );
    }

    /**
     * @return the text of the hint in the thread's client locale
     */
    public abstract String getHint();

    @Override
    public String getLabel() {
        return null;
    }

    @Override
    public String convertFromString( String value ) {
        return null;
    }

    @Override
    public FieldValue<String, String> getFieldValue( UserAccount userAccount ) {
        FieldValue<String, String> value = new FieldValue<>( getHint() );
        value.setEnabled( false );
        return value;
    }
}
