package com.inet.helpdesk.ticketmanager.search;

import com.inet.error.ErrorCode;
import com.inet.error.PersistenceException;
import com.inet.helpdesk.core.data.ConnectionFactory;
import com.inet.helpdesk.core.ticketmanager.PluggableTicketSearchTag;
import com.inet.helpdesk.core.ticketmanager.SlaveInfo;
import com.inet.helpdesk.core.ticketmanager.model.TicketVO;
import com.inet.helpdesk.core.ticketmanager.model.events.domain.ChangedTicketVO;
import com.inet.helpdesk.core.ticketmanager.model.events.domain.TicketEventListener;
import com.inet.helpdesk.core.ticketmanager.model.tickets.SearchTagTicketTags;
import com.inet.helpdesk.core.ticketmanager.model.tickets.TicketAttribute;
import com.inet.helpdesk.core.ticketmanager.model.tickets.TicketField;
import com.inet.helpdesk.ticketmanager.dao.TicketReadDAO;
import com.inet.helpdesk.ticketmanager.internal.TicketChangeCollector;
import com.inet.plugin.ServerPluginManager;
import com.inet.search.SearchTag;
import com.inet.search.index.SearchDataCache;

import java.io.IOException;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * The tickets as the ticket index takes them: read from the ticket tables, each as a {@link TicketMap} of the
 * registered ticket fields, attributes and pluggable tags, and read again when the ticket events tell of a change.
 * Registered as {@link TicketEventListener}, it keeps the index current.
 */
public class TicketSearchDataCache extends SearchDataCache<Integer> implements TicketEventListener
{
    private final TicketReadDAO      dao;

    private final SlaveInfoDataCache slaveInfos = new SlaveInfoDataCache();

    /**
     * @param dao the access to the ticket tables
     */
    public TicketSearchDataCache( @Nonnull TicketReadDAO dao )
    {
        this.dao = dao;
    }

    /**
     * Builds a ticket index over the ticket tables and keeps it current: its cache is registered as
     * {@link TicketEventListener}.
     *
     * @param engine the engine to build, not built yet
     * @param dao the access to the ticket tables
     */
    public static void initSearchEngine( @Nonnull TicketSearchEngine engine, @Nonnull TicketReadDAO dao )
    {
        TicketSearchDataCache cache = new TicketSearchDataCache( dao );
        ServerPluginManager.getInstance().register( TicketEventListener.class, cache );
        try
        {
            engine.init( cache );
        }
        catch( IOException e )
        {
            ErrorCode.throwAny( e );
        }
    }

    /**
     * @return the tags of the ticket index: those of the registered ticket fields and attributes, the slave flags, the
     *         texts of the steps, the ticket tags and the registered pluggable tags
     */
    @Nonnull
    public List<SearchTag> getSearchTags()
    {
        ServerPluginManager spm = ServerPluginManager.getInstance();
        List<SearchTag> tags = new ArrayList<>();
        for( TicketField<?> field : spm.get( TicketField.class ) )
        {
            if( field.getSearchTag() != null )
            {
                tags.add( field.getSearchTag() );
            }
        }
        for( TicketAttribute<?> attribute : spm.get( TicketAttribute.class ) )
        {
            if( attribute.getSearchTag() != null )
            {
                tags.add( attribute.getSearchTag() );
            }
        }
        tags.add( new SearchTagBundleSlave() );
        tags.add( new SearchTagWorkflowSlave() );
        tags.add( new SearchTagReaStepText() );
        tags.add( new SearchTagTicketTags() );
        for( PluggableTicketSearchTag<?> tag : spm.get( PluggableTicketSearchTag.class ) )
        {
            tags.add( tag.getSearchTag() );
        }
        return tags;
    }

    /**
     * @return the slaves of the bundles, the entries of the index "ticketids"
     */
    @Nonnull
    public SearchDataCache<SlaveInfo> getSlaveInfoSearchDataCache()
    {
        return slaveInfos;
    }

    /**
     * {@inheritDoc} The ids of all tickets.
     */
    @Override
    public Collection<Integer> getKeys()
    {
        List<Integer> ids = new ArrayList<>();
        try( Connection con = getConnection(); Statement st = con.createStatement(); ResultSet rs = st.executeQuery( "SELECT AufID FROM tblAuftraege" ) )
        {
            while( rs.next() )
            {
                ids.add( Integer.valueOf( rs.getInt( 1 ) ) );
            }
        }
        catch( SQLException e )
        {
            throw new PersistenceException( e );
        }
        return ids;
    }

    /**
     * {@inheritDoc} A slave of a bundle has the values of its master where the fields say so, as the ticket page
     * shows it.
     */
    @Override
    @Nullable
    public Map<String, ?> get( Integer key )
    {
        TicketVO ticket = TicketChangeCollector.loadTicketData( dao, key.intValue() );
        if( ticket == null )
        {
            return null;
        }
        ServerPluginManager spm = ServerPluginManager.getInstance();
        Map<String, TicketField> fields = new HashMap<>();
        for( TicketField<?> field : spm.get( TicketField.class ) )
        {
            fields.put( field.getKey(), field );
        }
        Map<String, TicketAttribute> attributes = new HashMap<>();
        for( TicketAttribute<?> attribute : spm.get( TicketAttribute.class ) )
        {
            attributes.put( attribute.getKey(), attribute );
        }
        List<PluggableTicketSearchTag> pluggableTags = spm.get( PluggableTicketSearchTag.class );
        return new TicketMap( ticket, () -> new HashSet<>( dao.getReaStepTextsForTicket( key.intValue() ).values() ), fields, attributes,
                              pluggableTags, spm.get( SearchTagTicketTags.TicketTag.class ) );
    }

    /**
     * {@inheritDoc} Each ticket is read again, or removed; so are the slaves of a changed bundle master, whose values
     * come from the master.
     */
    @Override
    public void ticketsChanged( List<ChangedTicketVO> changedTickets )
    {
        boolean bundlesChanged = false;
        for( ChangedTicketVO change : changedTickets )
        {
            Integer id = Integer.valueOf( change.getTicketID() );
            TicketVO before = change.getTicketBefore();
            TicketVO after = change.getTicketAfter();
            if( after == null )
            {
                fireEntryRemoved( id );
            }
            else
            {
                fireEntryChanged( id );
                if( after.isMasterInBundle() )
                {
                    for( Integer slave : dao.getTicketIDsForBundleID( after.getID() ) )
                    {
                        if( !slave.equals( id ) )
                        {
                            fireEntryChanged( slave );
                        }
                    }
                }
            }
            Integer bundleBefore = before == null ? null : Integer.valueOf( before.getBundleID() );
            Integer bundleAfter = after == null ? null : Integer.valueOf( after.getBundleID() );
            bundlesChanged |= !Objects.equals( bundleBefore, bundleAfter );
        }
        if( bundlesChanged )
        {
            slaveInfos.fireAllChanged();
        }
    }

    private static Connection getConnection() throws SQLException
    {
        return ServerPluginManager.getInstance().getSingleInstance( ConnectionFactory.class ).getConnection();
    }

    /**
     * The slaves of the bundles, each with the tag "aufid" of its ticket id.
     */
    private static class SlaveInfoDataCache extends SearchDataCache<SlaveInfo>
    {
        @Override
        public Collection<SlaveInfo> getKeys()
        {
            List<SlaveInfo> slaves = new ArrayList<>();
            try( Connection con = getConnection(); Statement st = con.createStatement();
                            ResultSet rs = st.executeQuery( "SELECT AufID, BunID FROM tblAuftraege WHERE AufID <> BunID" ) )
            {
                while( rs.next() )
                {
                    slaves.add( new SlaveInfo( rs.getInt( 1 ), rs.getInt( 2 ) ) );
                }
            }
            catch( SQLException e )
            {
                throw new PersistenceException( e );
            }
            return slaves;
        }

        @Override
        public Map<String, ?> get( SlaveInfo key )
        {
            return Collections.singletonMap( TicketSearchEngine.SLAVE_INFO_KEY, Integer.valueOf( key.getTicketID() ) );
        }
    }
}
