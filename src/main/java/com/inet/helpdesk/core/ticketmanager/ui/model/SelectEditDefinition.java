package com.inet.helpdesk.core.ticketmanager.ui.model;

import com.inet.field.SelectOption;
import com.inet.field.SelectOptionResult;
import com.inet.helpdesk.core.ticketmanager.model.TicketVO;
import com.inet.lib.json.Json;

import java.util.List;

/**
 * Abstract model for select edit definition of a ticket field.
 */
public abstract class SelectEditDefinition extends FieldEditDefinition {

    /**
     * Returns the set of options for selection available for the given ticket and filter text.
     *
     * @param tickets for whose fields the value to select should be set.
     * @param filter  if non-null a text to use as filter to reduce the values
     * @param start   the start index for the result
     * @param length  the length of the result
     * @return the select options
     */
    public abstract SelectOptionResult getSelectOptions( List<TicketVO> tickets, String filter, int start, int length );

    /**
     * {@inheritDoc}
     */
    @Override
    public String getDisplayType() {
        return "select";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String convertStringValueToRequiredValueFormat( String value ) {
        // Only single selects wrap the raw string as one JSON select option. A subclass whose
        // display type is "selectmulti" keeps the inherited conversion instead.
        if ( "selectmulti".equals( getDisplayType() ) ) {
            return super.convertStringValueToRequiredValueFormat( value );
        }
        Json json = new Json();
        // the value is used as id and as display text
        return json.toJson( new SelectOption( value, value ) );
    }

}
