/*
 * Stand-in for the host framework's CurrencyGroupFieldDefinition: a group field holding an amount of
 * money; a decimal comma is read like a point.
 */
package com.inet.usersandgroups.api.ui.fields.group;

import com.inet.http.ClientMessageException;

/**
 * An amount of money of a group.
 */
public class CurrencyGroupFieldDefinition extends GroupFieldDefinition<Double> {

    /**
     * @param panelKey the key of the panel
     * @param fieldKey the key of the group field
     * @param priority the position in the panel
     */
    public CurrencyGroupFieldDefinition( String panelKey, String fieldKey, int priority ) {
        super( panelKey, fieldKey, "currency", priority );
    }

    @Override
    public Double convertFromString( String value ) {
        if( value == null || value.trim().isEmpty() ) {
            return Double.valueOf( 0 );
        }
        try {
            return Double.valueOf( value.trim().replace( ',', '.' ) );
        } catch( NumberFormatException e ) {
            return Double.valueOf( Double.NaN );
        }
    }

    @Override
    public void validate( Object value ) throws ClientMessageException {
        if( value instanceof Double && ( ( (Double)value ).isNaN() || (Double)value < 0 ) ) {
            throw new ClientMessageException( "Not an amount: " + value );
        }
    }
}
