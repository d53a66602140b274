package com.inet.helpdesk.core.ticketmanager.fielddefinitions;

import com.inet.helpdesk.core.ticketmanager.fields.status.StatusManager;
import com.inet.helpdesk.core.ticketmanager.model.Tickets;

import java.net.URL;

/**
 * The field definition for the status id of a ticket
 */
public class TicketFieldDefinitionStatusId extends AbstractTicketFieldDefinitionWithGenericFieldsManager
{

    /**
     * Creates a new TicketFieldDefinitionStatusId
     * 
     * @param prio the priority of the field definition
     */
    public TicketFieldDefinitionStatusId( int prio )
    {
        // The selectable status values come from StatusManager.
        super( Tickets.ATTRIBUTE_STATUS_ID, StatusManager.getInstance(), prio );
    }

    @Override
    public URL getColumnIcon( Integer iconSize )
    {
        // iconSize is unboxed and must not be null. Up to 16 gets the base image, up to 32 the @2x
        // image, and anything larger the @3x image.
        if( iconSize <= 16 )
        {
            return getClass().getResource( "/com/inet/helpdesk/images/ticketfield/column_status_16.png" );
        }
        if( iconSize <= 32 )
        {
            return getClass().getResource( "/com/inet/helpdesk/images/ticketfield/column_status_16@2x.png" );
        }

        return getClass().getResource( "/com/inet/helpdesk/images/ticketfield/column_status_16@3x.png" );
    }
}
