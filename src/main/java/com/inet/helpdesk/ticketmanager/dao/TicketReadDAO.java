package com.inet.helpdesk.ticketmanager.dao;

import com.inet.error.PersistenceException;
import com.inet.helpdesk.core.data.ConnectionFactory;
import com.inet.helpdesk.core.ticketmanager.fields.action.ActionManager;
import com.inet.helpdesk.core.ticketmanager.fields.action.ActionVO;
import com.inet.helpdesk.core.ticketmanager.model.BundleStepsFilter;
import com.inet.helpdesk.core.ticketmanager.model.MutableReaStepAttributes;
import com.inet.helpdesk.core.ticketmanager.model.MutableReaStepData;
import com.inet.helpdesk.core.ticketmanager.model.MutableTicketAttributes;
import com.inet.helpdesk.core.ticketmanager.model.MutableTicketData;
import com.inet.helpdesk.core.ticketmanager.model.ReaStepTextVO;
import com.inet.helpdesk.core.ticketmanager.model.ReaStepVO;
import com.inet.helpdesk.core.ticketmanager.model.TicketVOSingle;
import com.inet.helpdesk.core.ticketmanager.model.Tickets;
import com.inet.helpdesk.core.ticketmanager.model.argcontainers.ProcessingTime;
import com.inet.helpdesk.core.ticketmanager.model.reasteps.ReaStepAttribute;
import com.inet.helpdesk.core.ticketmanager.model.reasteps.ReaStepField;
import com.inet.helpdesk.core.ticketmanager.model.tickets.StorageLocationInfo.DbTable;
import com.inet.helpdesk.core.ticketmanager.model.tickets.TicketAttribute;
import com.inet.helpdesk.core.ticketmanager.model.tickets.TicketField;
import com.inet.plugin.ServerPluginManager;
import com.inet.usersandgroups.api.Field;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Reads tickets, their steps and the texts of the steps from the database, without any permission check.
 * <p>
 * A ticket is its row in tblAuftraege (AufID) with the row of its own id in tblBuendel; a ticket of a bundle has the
 * id of the bundle master in tblAuftraege.BunID. A step is its row in tblRealisierung: OrgBunID is the ticket that
 * got it, BunID the ticket it is filed under. The text of the first step of a ticket is kept in tblAuftraege.Auftrag,
 * that of the other steps in tblRealisierung.was. Attributes and fields without a column of their own are kept as
 * JSON in tblTicketFields and tblReaStepFields.
 */
public class TicketReadDAO
{
    private static final String SELECT_TICKET = "SELECT a.*, b.*, a.BunID AS TicketBunID, "
        + "(SELECT COUNT(*) FROM tblAuftraege s WHERE s.BunID = a.AufID AND s.AufID <> a.AufID) AS SlaveCount "
        + "FROM tblAuftraege a LEFT JOIN tblBuendel b ON b.BunID = a.AufID WHERE a.AufID = ?";

    private static final String SELECT_STEP   = "SELECT r.*, a.AnfReaID, a.Auftrag, a.ishtml AS TicketIsHtml "
        + "FROM tblRealisierung r LEFT JOIN tblAuftraege a ON a.AufID = r.OrgBunID ";

    /**
     * @return a connection to the database, the one of the running transaction if there is one
     * @throws SQLException if there is none
     */
    static Connection getConnection() throws SQLException
    {
        return ServerPluginManager.getInstance().getSingleInstance( ConnectionFactory.class ).getConnection();
    }

    /**
     * @param ticketId the ticket id
     * @return the ticket with all its attributes and fields, null if there is none
     */
    @Nullable
    public TicketVOSingle getTicket( int ticketId )
    {
        try( Connection con = getConnection(); PreparedStatement st = con.prepareStatement( SELECT_TICKET ) )
        {
            st.setInt( 1, ticketId );
            MutableTicketAttributes attributes = new MutableTicketAttributes();
            MutableTicketData data = new MutableTicketData();
            try( ResultSet rs = st.executeQuery() )
            {
                if( !rs.next() )
                {
                    return null;
                }
                for( Map.Entry<Field<?>, TicketColumns.Column> entry : TicketColumns.TICKET.entrySet() )
                {
                    Object value = entry.getValue().getType().read( rs, entry.getValue().getName() );
                    put( attributes, data, entry.getKey(), value );
                }
                int bunId = rs.getInt( "TicketBunID" );
                boolean bundled = bunId != ticketId || rs.getInt( "SlaveCount" ) > 0;
                attributes.put( Tickets.ATTRIBUTE_BUNDLE_ID, bundled ? Integer.valueOf( bunId ) : null );
            }
            data.put( Tickets.FIELD_LINKS, readLinks( con, ticketId ) );
            try( PreparedStatement fst = con.prepareStatement( "SELECT FieldKey, FieldValue FROM tblTicketFields WHERE AufID = ?" ) )
            {
                fst.setInt( 1, ticketId );
                try( ResultSet rs = fst.executeQuery() )
                {
                    while( rs.next() )
                    {
                        String key = rs.getString( 1 );
                        TicketField<Object> field = Tickets.getFieldByKey( key );
                        if( field != null )
                        {
                            data.put( field, FieldValueJson.fromJson( field, rs.getString( 2 ) ) );
                            continue;
                        }
                        TicketAttribute<Object> attribute = Tickets.getAttributeByKey( key );
                        if( attribute != null )
                        {
                            attributes.put( attribute, FieldValueJson.fromJson( attribute, rs.getString( 2 ) ) );
                        }
                    }
                }
            }
            if( !data.containsKey( Tickets.FIELD_ADDITIONAL_ACCESS ) )
            {
                data.put( Tickets.FIELD_ADDITIONAL_ACCESS, Tickets.FIELD_ADDITIONAL_ACCESS.getDefaultValue() );
            }
            return TicketVOSingle.create( ticketId, attributes, data );
        }
        catch( SQLException e )
        {
            throw new PersistenceException( e );
        }
    }

    @SuppressWarnings( { "unchecked", "rawtypes" } )
    private static void put( MutableTicketAttributes attributes, MutableTicketData data, Field<?> field, Object value )
    {
        if( field instanceof TicketAttribute )
        {
            attributes.put( (TicketAttribute)field, value );
        }
        else
        {
            data.put( (TicketField)field, value == null ? field.getDefaultValue() : value );
        }
    }

    private static Set<Integer> readLinks( Connection con, int ticketId ) throws SQLException
    {
        Set<Integer> links = new HashSet<>();
        try( PreparedStatement st = con.prepareStatement( "SELECT ToAufID FROM tblFreeLinks WHERE FromAufID = ?" ) )
        {
            st.setInt( 1, ticketId );
            try( ResultSet rs = st.executeQuery() )
            {
                while( rs.next() )
                {
                    links.add( Integer.valueOf( rs.getInt( 1 ) ) );
                }
            }
        }
        return links;
    }

    /**
     * @param bundleId the id of a bundle master
     * @return the ids of the tickets of the bundle, the master first; only the id itself if it is no master
     */
    @Nonnull
    public List<Integer> getTicketIDsForBundleID( int bundleId )
    {
        List<Integer> ids = new ArrayList<>();
        ids.add( Integer.valueOf( bundleId ) );
        try( Connection con = getConnection();
                        PreparedStatement st = con.prepareStatement( "SELECT AufID FROM tblAuftraege WHERE BunID = ? AND AufID <> BunID ORDER BY AufID" ) )
        {
            st.setInt( 1, bundleId );
            try( ResultSet rs = st.executeQuery() )
            {
                while( rs.next() )
                {
                    ids.add( Integer.valueOf( rs.getInt( 1 ) ) );
                }
            }
        }
        catch( SQLException e )
        {
            throw new PersistenceException( e );
        }
        return ids;
    }

    /**
     * @param userID the numeric id of a user
     * @return the ids of the tickets the user owns, last edited or last changed, or has written a step of
     */
    @Nonnull
    public Set<Integer> getTicketIDsReferencingUser( int userID )
    {
        Set<Integer> ids = new HashSet<>();
        try( Connection con = getConnection();
                        PreparedStatement st = con.prepareStatement( "SELECT AufID FROM tblAuftraege WHERE UsrID = ? UNION SELECT BunID FROM tblBuendel WHERE LastEditorID = ? OR LastChangedByID = ? "
                            + "UNION SELECT OrgBunID FROM tblRealisierung WHERE UserID = ?" ) )
        {
            for( int i = 1; i <= 4; i++ )
            {
                st.setInt( i, userID );
            }
            try( ResultSet rs = st.executeQuery() )
            {
                while( rs.next() )
                {
                    ids.add( Integer.valueOf( rs.getInt( 1 ) ) );
                }
            }
        }
        catch( SQLException e )
        {
            throw new PersistenceException( e );
        }
        return ids;
    }

    /**
     * @param reaStepId the id of a step
     * @return the step, null if there is none
     */
    @Nullable
    public ReaStepVO getReaStep( int reaStepId )
    {
        List<ReaStepVO> steps = readSteps( SELECT_STEP + "WHERE r.ReaID = ?", reaStepId );
        return steps.isEmpty() ? null : steps.get( 0 );
    }

    /**
     * @param ticketId the ticket id
     * @param filter which steps of a bundle are read, null for {@link BundleStepsFilter#WITH_BUNDLE_STEPS}
     * @return a new mutable list of the steps in the order of their ids
     */
    @Nonnull
    public List<ReaStepVO> getReaStepsForTicket( int ticketId, @Nullable BundleStepsFilter filter )
    {
        if( filter == BundleStepsFilter.ONLY_OWN_STEPS )
        {
            return readSteps( SELECT_STEP + "WHERE r.OrgBunID = ? ORDER BY r.ReaID", ticketId );
        }
        return readSteps( SELECT_STEP + "WHERE r.OrgBunID = ? OR r.BunID = ? OR ( r.bundleVisible = 1 AND r.OrgBunID IN "
            + "( SELECT s.AufID FROM tblAuftraege s WHERE s.BunID = ? ) ) ORDER BY r.ReaID", ticketId, ticketId, ticketId );
    }

    private List<ReaStepVO> readSteps( String sql, int... params )
    {
        List<ReaStepVO> steps = new ArrayList<>();
        try( Connection con = getConnection(); PreparedStatement st = con.prepareStatement( sql ) )
        {
            for( int i = 0; i < params.length; i++ )
            {
                st.setInt( i + 1, params[i] );
            }
            Map<Integer, MutableReaStepAttributes> attributesById = new LinkedHashMap<>();
            Map<Integer, MutableReaStepData> dataById = new LinkedHashMap<>();
            try( ResultSet rs = st.executeQuery() )
            {
                while( rs.next() )
                {
                    int id = rs.getInt( "ReaID" );
                    MutableReaStepAttributes attributes = new MutableReaStepAttributes();
                    MutableReaStepData data = new MutableReaStepData();
                    readStepRow( rs, attributes, data );
                    attributesById.put( Integer.valueOf( id ), attributes );
                    dataById.put( Integer.valueOf( id ), data );
                }
            }
            for( Integer id : attributesById.keySet() )
            {
                readStepFields( con, id.intValue(), dataById.get( id ) );
                steps.add( ReaStepVO.create( id.intValue(), attributesById.get( id ), dataById.get( id ) ) );
            }
        }
        catch( SQLException e )
        {
            throw new PersistenceException( e );
        }
        return steps;
    }

    @SuppressWarnings( { "unchecked", "rawtypes" } )
    private static void readStepRow( ResultSet rs, MutableReaStepAttributes attributes, MutableReaStepData data ) throws SQLException
    {
        for( Map.Entry<Field<?>, TicketColumns.Column> entry : TicketColumns.STEP.entrySet() )
        {
            Field<?> field = entry.getKey();
            Object value = entry.getValue().getType().read( rs, entry.getValue().getName() );
            if( field instanceof ReaStepAttribute )
            {
                attributes.put( (ReaStepAttribute)field, value == null ? field.getDefaultValue() : value );
            }
            else
            {
                data.put( (ReaStepField)field, value == null ? field.getDefaultValue() : value );
            }
        }
        Timestamp start = rs.getTimestamp( "StartZeit" );
        Timestamp end = rs.getTimestamp( "EndZeit" );
        long startMs = start == null ? 0 : start.getTime();
        data.put( ReaStepVO.FIELD_PROCESSING_TIME, ProcessingTime.of( startMs, end == null ? startMs : end.getTime() ) );
        ActionVO action = ActionManager.getInstance().get( rs.getInt( "AktID" ) );
        if( action != null )
        {
            data.put( ReaStepVO.FIELD_ACTION_LABEL, action.getDisplayValue() );
        }
        ReaStepTextVO text = text( rs );
        attributes.put( ReaStepVO.ATTRIBUTE_HAS_TEXT, Boolean.valueOf( !text.isEmpty() ) );
    }

    private static void readStepFields( Connection con, int reaStepId, MutableReaStepData data ) throws SQLException
    {
        try( PreparedStatement st = con.prepareStatement( "SELECT FieldKey, FieldValue FROM tblReaStepFields WHERE ReaID = ?" ) )
        {
            st.setInt( 1, reaStepId );
            try( ResultSet rs = st.executeQuery() )
            {
                while( rs.next() )
                {
                    ReaStepField<Object> field = getReaStepFieldByKey( rs.getString( 1 ) );
                    if( field != null )
                    {
                        data.put( field, FieldValueJson.fromJson( field, rs.getString( 2 ) ) );
                    }
                }
            }
        }
    }

    /**
     * @param key the key of a registered step field
     * @return the field, null if none is registered with the key
     */
    @Nullable
    @SuppressWarnings( "unchecked" )
    static ReaStepField<Object> getReaStepFieldByKey( String key )
    {
        for( ReaStepField<?> field : ServerPluginManager.getInstance().get( ReaStepField.class ) )
        {
            if( field.getKey().equals( key ) )
            {
                return (ReaStepField<Object>)field;
            }
        }
        return null;
    }

    /**
     * The text of the step of the current row: that of the ticket for its first step, else that of the step.
     */
    private static ReaStepTextVO text( ResultSet rs ) throws SQLException
    {
        int reaId = rs.getInt( "ReaID" );
        int initial = rs.getInt( "AnfReaID" );
        if( !rs.wasNull() && initial == reaId )
        {
            String text = rs.getString( "Auftrag" );
            return ReaStepTextVO.of( text == null ? "" : text, rs.getInt( "TicketIsHtml" ) != 0 );
        }
        String text = rs.getString( "was" );
        return ReaStepTextVO.of( text == null ? "" : text, rs.getInt( "ishtml" ) != 0 );
    }

    /**
     * @param reaStepId the id of a step
     * @return the text of the step, null if there is no step with the id
     */
    @Nullable
    public ReaStepTextVO getReaStepText( int reaStepId )
    {
        Map<Integer, ReaStepTextVO> texts = readTexts( SELECT_STEP + "WHERE r.ReaID = ?", reaStepId );
        return texts.get( Integer.valueOf( reaStepId ) );
    }

    /**
     * @param ticketId the ticket id
     * @return the texts of the own steps of the ticket by step id, in the order of the ids
     */
    @Nonnull
    public Map<Integer, ReaStepTextVO> getReaStepTextsForTicket( int ticketId )
    {
        return readTexts( SELECT_STEP + "WHERE r.OrgBunID = ? ORDER BY r.ReaID", ticketId );
    }

    /**
     * @param reaStepIds the ids of steps
     * @return the texts of the steps that exist, in the order of the ids given
     */
    @Nonnull
    public List<ReaStepTextVO> getReaStepTexts( List<Integer> reaStepIds )
    {
        List<ReaStepTextVO> texts = new ArrayList<>();
        for( Integer id : reaStepIds )
        {
            ReaStepTextVO text = getReaStepText( id.intValue() );
            if( text != null )
            {
                texts.add( text );
            }
        }
        return texts;
    }

    private Map<Integer, ReaStepTextVO> readTexts( String sql, int param )
    {
        Map<Integer, ReaStepTextVO> texts = new LinkedHashMap<>();
        try( Connection con = getConnection(); PreparedStatement st = con.prepareStatement( sql ) )
        {
            st.setInt( 1, param );
            try( ResultSet rs = st.executeQuery() )
            {
                while( rs.next() )
                {
                    texts.put( Integer.valueOf( rs.getInt( "ReaID" ) ), text( rs ) );
                }
            }
        }
        catch( SQLException e )
        {
            throw new PersistenceException( e );
        }
        return texts;
    }

    /**
     * @param table the table of a column
     * @return the name of the table
     */
    static String tableName( DbTable table )
    {
        return table == null ? "tblRealisierung" : table.getTableName();
    }
}
