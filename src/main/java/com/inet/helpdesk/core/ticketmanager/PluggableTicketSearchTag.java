package com.inet.helpdesk.core.ticketmanager;

import com.inet.helpdesk.core.ticketmanager.model.TicketVO;
import com.inet.search.SearchTag;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A search tag of the tickets that a plug-in adds: the ticket index asks it for the value of each ticket. Registered
 * in the {@link com.inet.plugin.ServerPluginManager}.
 *
 * @param <T> the type of the value
 */
public interface PluggableTicketSearchTag<T>
{
    /**
     * @return the search tag; its key must differ from the keys of the ticket fields and attributes
     */
    @Nonnull
    SearchTag getSearchTag();

    /**
     * @param ticket a ticket
     * @return the value of the ticket for the tag, null for none
     */
    @Nullable
    T getValue( @Nonnull TicketVO ticket );
}
