/*
 * Stand-in for the host framework's SelectGroupFieldDefinition: a group field shown as a choice of
 * values; the client pages through the options and gets the selected option as JSON.
 */
package com.inet.usersandgroups.api.ui.fields.group;

import com.inet.field.SelectOption;
import com.inet.field.SelectOptionResult;
import com.inet.usersandgroups.api.groups.UserGroupInfo;
import com.inet.usersandgroups.api.ui.fields.SelectFieldValue;

/**
 * The definition of a group field whose value is a choice.
 * @param <T> the type of the field's value
 */
public abstract class SelectGroupFieldDefinition<T> extends GroupFieldDefinition<T> {

    /** The kind of input of this definition. */
    public static final String FIELD_TYPE = "select";

    /**
     * @param panelKey the key of the panel the field is shown in
     * @param fieldKey the key of the field
     * @param priority the position in the panel
     */
    public SelectGroupFieldDefinition( String panelKey, String fieldKey, int priority ) {
        super( panelKey, fieldKey, FIELD_TYPE, priority );
    }

    /**
     * @param group the group, null for a new one
     * @param filter only options whose label contains it, "" for all
     * @param start the index of the first option to give
     * @param count the most options to give
     * @return the options and the number of all matching options
     */
    public abstract SelectOptionResult getOptions( UserGroupInfo group, String filter, int start, int count );

    /**
     * @param group the group, null for a new one
     * @return the selected option, null for none
     */
    public abstract SelectOption getValue( UserGroupInfo group );

    @Override
    public SelectFieldValue getFieldValue( UserGroupInfo group ) {
        return new SelectFieldValue( getValue( group ) );
    }
}
