package com.inet.helpdesk.core.ticketmanager.model.tickets;

import javax.annotation.Nullable;

/**
 * This kind of TicketAttribute is used in searches and might depend on some set base attribute like issue date, closed
 * date or others.<br>
 * Use sparingly! These values are not saved and need to be fast and easy to calculate.
 * 
 *
 * @param <VALUE> type of value
 */
public abstract class GeneratedTicketAttribute<VALUE> extends TicketAttribute<VALUE>
{

    public GeneratedTicketAttribute( String key )
    {
        super( key );
    }

    /**
     * Called to get the generated value for a given Ticket.
     * 
     * @param ticketId ticket to get value for
     * @return the value or null, the value is not matched with the datatype of the field. It will appear as null.
     */
    @Nullable
    public abstract VALUE getValueFor( int ticketId );

    /**
     * Final, so every generated attribute reports the GENERATED table with "none"; its value comes
     * from getValueFor, not from a stored column.
     */
    @Override
    public final StorageLocationInfo<VALUE> getStorageLocationInfo()
    {
        return new StorageLocationInfo<>( StorageLocationInfo.DbTable.GENERATED, "none" );
    }

}
