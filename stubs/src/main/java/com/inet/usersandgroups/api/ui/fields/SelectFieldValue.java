/*
 * Stand-in for the host framework's SelectFieldValue: the client form of the value of a select
 * field, the JSON of the selected option.
 */
package com.inet.usersandgroups.api.ui.fields;

import com.inet.annotations.JsonData;
import com.inet.field.SelectOption;
import com.inet.lib.json.Json;
import com.inet.usersandgroups.api.ui.fields.values.FieldValue;

/**
 * The value of a select field.
 */
@JsonData
@SuppressWarnings( "rawtypes" )
public class SelectFieldValue extends FieldValue {

    /**
     * @param option the selected option, null for none
     */
    public SelectFieldValue( SelectOption<?> option ) {
        super( option == null ? "" : new Json().toJson( option ) );
    }
}
