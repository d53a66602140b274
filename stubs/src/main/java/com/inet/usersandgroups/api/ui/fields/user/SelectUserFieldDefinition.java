/*
 * Stand-in for the host framework's SelectUserFieldDefinition: a user field shown as a choice of
 * values; the client pages through the options with a search term and gets the selected option as
 * the JSON of a SelectOption.
 */
package com.inet.usersandgroups.api.ui.fields.user;

import com.inet.field.SelectOption;
import com.inet.field.SelectOptionResult;
import com.inet.usersandgroups.api.UserField;
import com.inet.usersandgroups.api.ui.fields.SelectFieldValue;
import com.inet.usersandgroups.api.user.UserAccount;

/**
 * The definition of a user field whose value is a choice of values.
 * @param <T> the type of the field's value
 */
public abstract class SelectUserFieldDefinition<T> extends UserFieldDefinition<T> {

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

    /**
     * @param userAccount the account, null for a new one
     * @return the selected option
     */
    public abstract SelectOption getValue( UserAccount userAccount );

    /**
     * @param userAccount the account, null for a new one
     * @param searchTerm only options whose label contains it, "" for all
     * @param currentSize the number of options the client has already
     * @param chunkSize the most options to give
     * @return the next options and the number of all matching options
     */
    public abstract SelectOptionResult getOptions( UserAccount userAccount, String searchTerm, int currentSize, int chunkSize );

    @Override
    public SelectFieldValue getFieldValue( UserAccount userAccount ) {
        SelectFieldValue value = new SelectFieldValue( getValue( userAccount ) );
        value.setEnabled( isEnabled() );
        return value;
    }
}
