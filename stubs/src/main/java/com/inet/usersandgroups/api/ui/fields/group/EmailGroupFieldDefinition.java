/*
 * Stand-in for the host framework's EmailGroupFieldDefinition: a group field holding a mail address,
 * checked before it is saved.
 */
package com.inet.usersandgroups.api.ui.fields.group;

import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;

import com.inet.http.ClientMessageException;

/**
 * A mail address of a group; "" for none.
 */
public class EmailGroupFieldDefinition extends GroupFieldDefinition<String> {

    /**
     * @param panelKey the key of the panel
     * @param fieldKey the key of the group field
     * @param priority the position in the panel
     */
    public EmailGroupFieldDefinition( String panelKey, String fieldKey, int priority ) {
        super( panelKey, fieldKey, "email", priority );
    }

    @Override
    public String convertFromString( String value ) {
        return value == null || value.trim().isEmpty() ? null : value.trim();
    }

    @Override
    public void validate( Object value ) throws ClientMessageException {
        if( value != null ) {
            try {
                new InternetAddress( (String)value, true ).validate();
            } catch( AddressException e ) {
                throw new ClientMessageException( "Not a mail address: " + value );
            }
        }
    }
}
