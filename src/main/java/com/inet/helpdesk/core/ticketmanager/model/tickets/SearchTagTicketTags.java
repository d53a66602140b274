package com.inet.helpdesk.core.ticketmanager.model.tickets;

import com.inet.helpdesk.core.ticketmanager.fields.itil.ItilManager;
import com.inet.helpdesk.core.ticketmanager.fields.itil.ItilVO;
import com.inet.helpdesk.core.ticketmanager.model.TicketVO;
import com.inet.helpdesk.usersandgroups.HDFieldDisplayNameProvider;
import com.inet.lib.i18n.DisplayableKey;
import com.inet.lib.i18n.DisplayableMapCache;
import com.inet.plugin.ServerPluginManager;
import com.inet.search.SearchDataType;
import com.inet.search.SearchTag;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import javax.annotation.Nonnull;

/**
 * Tag keys serve as the Integer keys of an IntegerMap search tag, so the core constants 0 to 3
 * must stay distinct from each other.
 */
public class SearchTagTicketTags extends SearchTag
{
    /**
     * bundled have no parent reference
     */
    public static final int TAG_BUNDLED = 0;

    /**
     * The ticket is master in an itil master slave relation
     */
    public static final int TAG_ITIL_MASTER = 1;

    /**
     * The deadline of the ticket has passed
     */
    public static final int TAG_DEADLINE_FAILED = 2;

    /**
     * The ticket was escalated automatically
     */
    public static final int TAG_AUTO_ESCALATED = 3;

    /**
     * Key for this SearchTag
     */
    public static final String KEY = "tickettags";

    private static List<TicketTag> ticketTags;

    /**
     * Get a list of all {@link TicketTag} defined manually in the core plugin.
     * 
     * @return the list.
     */
    @Nonnull
    public static List<TicketTag> getTagsForRegistration()
    {
        // A new list on every call, so callers may change it without affecting later calls.
        List<TicketTag> ticketTags = new ArrayList<>();

        // check if the ticket is assigend to a parent ticket
        ticketTags.add( new CoreTicketTag( TAG_BUNDLED, ticket -> !ticket.isUnbundled() ) );
        // check if the ticket is a master ticket
        ticketTags.add( new CoreTicketTag( TAG_ITIL_MASTER, ticket -> {
            // A ticket whose ITIL entry is not found does not count as a master.
            ItilVO itil = ItilManager.getInstance().get( ticket.getItilID() );
            return itil != null && itil.isMasterType();
        } ) );
        // Compared with the current time when checked, so the tag can appear later without any
        // change to the ticket; a ticket without a deadline never gets it.
        ticketTags.add( new CoreTicketTag( TAG_DEADLINE_FAILED, ticket -> {
            Long date = ticket.getDeadline();
            return date != null && date < System.currentTimeMillis();
        } ) );
        // NOTE: when adding new tags, take care of the size of the tag list, because it might be to large for
        // fieldanalyzer searchtags or ticket save values.
        ticketTags.add( new CoreTicketTag( TAG_AUTO_ESCALATED, ticket -> {
            return ticket.isAutoEscalated();
        } ) );

        return ticketTags;
    }

    /**
     * this SearchTag provide all the ticket tags that can be set for a ticket. this data is used in dashboards, in
     * ticket search and display
     */
    public SearchTagTicketTags()
    {
        super( KEY, SearchDataType.IntegerMap, false, 100 );
    }

    /**
     * {@inheritDoc}
     */
    @Override public Map<Integer, String> getMapData()
    {
        // The plugin list is fetched once and kept in a static field; reading it into a local
        // keeps the null check and the use on the same list. Tags registered after the first call
        // are not picked up.
        List<TicketTag> ticketTags = SearchTagTicketTags.ticketTags;
        if( ticketTags == null )
        {
            SearchTagTicketTags.ticketTags = ticketTags = ServerPluginManager.getInstance()
                                                                             .get( TicketTag.class );
        }
        return DisplayableMapCache.getMap( ticketTags, this, 0 );
    }

    /**
     * If this interface is implemented by plugins, it must be registered in the Registry.xml:<br>
     * Example: <br>
     * <code>&lt;servlets prefix="ticket/" priority="10"&gt;
     *   &lt;servlet clazz="com.inet.helpdesk.core.ticketmanager.model.tickets.SearchTagTicketTags$TicketTag" interface="true" /&gt;
     * &lt;/servlets&gt;</code>
     * 
     * @see ServerPluginManager
     */
    public interface TicketTag extends DisplayableKey<Integer>
    {
        /**
         * Ticket that is checked.
         * 
         * @param ticket never null
         * @return true if the tag must be applied.
         */
        boolean checkFor( TicketVO ticket );
    }

    private static class CoreTicketTag implements TicketTag
    {
        private Integer key;

        private Function<TicketVO, Boolean> tagChecker;

        /**
         * Create a new tag with information about a known value
         * 
         * @param key Name of the tag
         * @param tagChecker check function that checks if the tag should be applied
         */
        public CoreTicketTag( int key, Function<TicketVO, Boolean> tagChecker )
        {
            this.key = key;
            this.tagChecker = tagChecker;
        }

        @Override
        public Integer getKey()
        {
            return key;
        }

        public String getDisplayName()
        {
            // The display name key is "tickettags." plus the tag key, e.g. "tickettags.2" for the
            // deadline tag.
            return HDFieldDisplayNameProvider.getStaticTicketFieldDisplayName( "tickettags." + getKey() );
        }

        @Override
        public boolean checkFor( TicketVO ticket )
        {
            // The checker must not return null, since unboxing the Boolean would throw
            // NullPointerException.
            return tagChecker.apply( ticket );
        }
    }

}
