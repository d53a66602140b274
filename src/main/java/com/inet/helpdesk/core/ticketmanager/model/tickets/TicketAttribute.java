package com.inet.helpdesk.core.ticketmanager.model.tickets;

import com.inet.annotations.InternalApi;
import com.inet.helpdesk.core.ticketmanager.model.TicketVOSingle;
import com.inet.helpdesk.usersandgroups.HDFieldDisplayNameProvider;
import com.inet.search.SearchTag;
import com.inet.usersandgroups.api.Field;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A Field that is attached to a ticket but is not going to be shown in the field view.
 */
@InternalApi
public abstract class TicketAttribute<VALUE> extends Field<VALUE>
{

    /**
     * Without a default value the attribute's default is null.
     */
    public TicketAttribute( String key )
    {
        this( key, null );
    }

    public TicketAttribute( String key, final VALUE defaultValue )
    {
        super( key, defaultValue );
    }

    public TicketAttribute( final SearchTag searchTag )
    {
        this( searchTag, null );
    }

    public TicketAttribute( final SearchTag searchTag, final VALUE defaultValue )
    {
        super( searchTag, defaultValue );
    }

    /**
     * If this returns null, this field's value will not be saved to the DB but might still be used in searches.
     */
    @Nullable
    public StorageLocationInfo<VALUE> getStorageLocationInfo()
    {
        // Default for all attributes; a subclass whose value is stored overrides this with its
        // location.
        return null;
    }

    /**
     * Get the {@link TicketVOSingle} that is the source of this attributes value for enduser ticket views when this
     * ticket is in a master/slave relation
     * 
     * @param master the master ticket, never null
     * @param slave the slave ticket, never null
     * @return the source {@link TicketVOSingle}, never null
     */
    @Nonnull
    public abstract TicketVOSingle getValueSourceForSlaveTicketForEnduser( @Nonnull TicketVOSingle master,
                                                                           @Nonnull TicketVOSingle slave );

    /**
     * The label is looked up by the attribute key.
     */
    @Override
    public String getLabel()
    {
        return HDFieldDisplayNameProvider.getStaticTicketFieldDisplayName( getKey() );
    }

}
