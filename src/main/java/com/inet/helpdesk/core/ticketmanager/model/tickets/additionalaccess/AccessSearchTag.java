package com.inet.helpdesk.core.ticketmanager.model.tickets.additionalaccess;

import com.inet.helpdesk.core.ticketmanager.PluggableTicketSearchTag;
import com.inet.helpdesk.core.ticketmanager.model.TicketVO;
import com.inet.helpdesk.core.ticketmanager.model.Tickets;
import com.inet.helpdesk.usersandgroups.HDFieldDisplayNameProvider;
import com.inet.id.GUID;
import com.inet.search.SearchDataType;
import com.inet.search.SearchTag;
import com.inet.search.tokenizers.GuidTokenizer;
import com.inet.usersandgroups.api.Hash;
import com.inet.usersandgroups.api.ui.Type;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A search tag of the tickets: the ids of the users, or of the groups, that a ticket is shared with (read or write
 * access in {@link Tickets#FIELD_ADDITIONAL_ACCESS}).
 */
public class AccessSearchTag implements PluggableTicketSearchTag<Set<GUID>>
{
    private final SearchTag searchTag;

    private final Type      type;

    /**
     * Creates the tag.
     *
     * @param key the key of the search tag
     * @param type whether the ids of users or of groups are the values
     */
    public AccessSearchTag( @Nonnull String key, @Nonnull Type type )
    {
        this.type = type;
        this.searchTag = new SearchTag( key, SearchDataType.ID, true, GuidTokenizer.INSTANCE, 100,
                                        () -> HDFieldDisplayNameProvider.getStaticTicketFieldDisplayName( key ), false );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @Nonnull
    public SearchTag getSearchTag()
    {
        return searchTag;
    }

    /**
     * {@inheritDoc} The ids of the users or groups with read or write access; null if there are none.
     */
    @Override
    @Nullable
    public Set<GUID> getValue( @Nonnull TicketVO ticket )
    {
        if( !ticket.hasFieldKey( Tickets.FIELD_ADDITIONAL_ACCESS ) )
        {
            return null;
        }
        TicketAdditionalAccessValue access = ticket.getValue( Tickets.FIELD_ADDITIONAL_ACCESS );
        if( access == null )
        {
            return null;
        }
        Set<GUID> ids = new HashSet<>();
        for( Set<Hash> hashes : Arrays.asList( access.getReadAccess(), access.getWriteAccess() ) )
        {
            for( Hash hash : hashes )
            {
                if( hash.getType() == type && hash.getId() != null )
                {
                    ids.add( hash.getId() );
                }
            }
        }
        return ids.isEmpty() ? null : ids;
    }
}
