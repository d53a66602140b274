package com.inet.helpdesk.ticketmanager.dao;

import com.inet.helpdesk.core.ticketmanager.model.MutableReaStepAttributes;
import com.inet.helpdesk.core.ticketmanager.model.MutableReaStepData;
import com.inet.helpdesk.core.ticketmanager.model.MutableReaStepText;
import com.inet.helpdesk.core.ticketmanager.model.MutableTicketAttributes;
import com.inet.helpdesk.core.ticketmanager.model.MutableTicketData;
import com.inet.helpdesk.core.ticketmanager.model.ReaStepVO;
import com.inet.helpdesk.core.ticketmanager.model.Tickets;
import com.inet.helpdesk.core.ticketmanager.model.argcontainers.ProcessingTime;
import com.inet.helpdesk.core.ticketmanager.model.reasteps.ReaStepField;
import com.inet.helpdesk.core.ticketmanager.model.tickets.StorageLocationInfo.DbTable;
import com.inet.helpdesk.core.ticketmanager.model.tickets.TicketAttribute;
import com.inet.helpdesk.core.ticketmanager.model.tickets.TicketField;
import com.inet.usersandgroups.api.Field;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;

/**
 * Writes tickets and steps to the tables that {@link TicketReadDAO} reads, on the connection given (the one of the
 * transaction of the caller).
 */
public class TicketWriteDAO
{
    /**
     * Inserts a new ticket: its rows in tblBuendel and tblAuftraege (it is its own bundle) with the values given,
     * its links and the values without a column of their own.
     *
     * @param con the connection
     * @param ticketId the id of the new ticket
     * @param attributes the attributes
     * @param data the fields
     * @param text the text of its first step
     * @throws SQLException if the insert fails
     */
    public void insertTicket( Connection con, int ticketId, MutableTicketAttributes attributes, MutableTicketData data, MutableReaStepText text ) throws SQLException
    {
        try( PreparedStatement st = con.prepareStatement( "INSERT INTO tblBuendel ( BunID ) VALUES ( ? )" ) )
        {
            st.setInt( 1, ticketId );
            st.executeUpdate();
        }
        try( PreparedStatement st = con.prepareStatement( "INSERT INTO tblAuftraege ( AufID, BunID, Master, Auftrag, ishtml ) VALUES ( ?, ?, 1, ?, ? )" ) )
        {
            st.setInt( 1, ticketId );
            st.setInt( 2, ticketId );
            st.setString( 3, text.getText() );
            st.setInt( 4, text.isHtml() ? 1 : 0 );
            st.executeUpdate();
        }
        updateTicket( con, ticketId, attributes, data );
    }

    /**
     * Writes the given attributes and fields of a ticket; values not given stay as they are.
     *
     * @param con the connection
     * @param ticketId the ticket id
     * @param attributes the changed attributes
     * @param data the changed fields
     * @throws SQLException if the update fails
     */
    public void updateTicket( Connection con, int ticketId, MutableTicketAttributes attributes, MutableTicketData data ) throws SQLException
    {
        Map<DbTable, Map<TicketColumns.Column, Object>> columns = new LinkedHashMap<>();
        Map<Field<?>, Object> others = new LinkedHashMap<>();
        for( TicketAttribute<Object> attribute : attributes.getIncludedAttributes() )
        {
            collect( columns, others, attribute, attributes.get( attribute ) );
        }
        for( TicketField<Object> field : data.getIncludedFields() )
        {
            collect( columns, others, field, data.get( field ) );
        }
        for( Map.Entry<DbTable, Map<TicketColumns.Column, Object>> entry : columns.entrySet() )
        {
            String keyColumn = entry.getKey() == DbTable.BUNDLES ? "BunID" : "AufID";
            update( con, TicketReadDAO.tableName( entry.getKey() ), keyColumn, ticketId, entry.getValue() );
        }
        for( Map.Entry<Field<?>, Object> entry : others.entrySet() )
        {
            if( entry.getKey() == Tickets.FIELD_LINKS )
            {
                writeLinks( con, ticketId, (Set<?>)entry.getValue() );
            }
            else if( entry.getKey() == Tickets.ATTRIBUTE_BUNDLE_ID )
            {
                writeBundle( con, ticketId, (Integer)entry.getValue() );
            }
            else
            {
                writeJson( con, "tblTicketFields", "AufID", ticketId, entry.getKey().getKey(), entry.getValue() );
            }
        }
    }

    private static void collect( Map<DbTable, Map<TicketColumns.Column, Object>> columns, Map<Field<?>, Object> others, Field<?> field, Object value )
    {
        TicketColumns.Column column = TicketColumns.TICKET.get( field );
        if( column != null )
        {
            columns.computeIfAbsent( column.getTable(), t -> new LinkedHashMap<>() ).put( column, value );
        }
        else
        {
            others.put( field, value );
        }
    }

    private static void update( Connection con, String table, String keyColumn, int id, Map<TicketColumns.Column, Object> values ) throws SQLException
    {
        if( values.isEmpty() )
        {
            return;
        }
        StringBuilder sql = new StringBuilder( "UPDATE " ).append( table ).append( " SET " );
        List<TicketColumns.Column> order = new ArrayList<>( values.keySet() );
        for( int i = 0; i < order.size(); i++ )
        {
            sql.append( i == 0 ? "" : ", " ).append( order.get( i ).getName() ).append( " = ?" );
        }
        sql.append( " WHERE " ).append( keyColumn ).append( " = ?" );
        try( PreparedStatement st = con.prepareStatement( sql.toString() ) )
        {
            for( int i = 0; i < order.size(); i++ )
            {
                order.get( i ).getType().write( st, i + 1, values.get( order.get( i ) ) );
            }
            st.setInt( order.size() + 1, id );
            st.executeUpdate();
        }
    }

    /**
     * Files a ticket under a bundle: a slave has the id of its master in tblAuftraege.BunID, a master or a ticket of
     * no bundle its own id.
     */
    private static void writeBundle( Connection con, int ticketId, @Nullable Integer bundleId ) throws SQLException
    {
        int bunId = bundleId == null ? ticketId : bundleId.intValue();
        try( PreparedStatement st = con.prepareStatement( "UPDATE tblAuftraege SET BunID = ?, Master = ? WHERE AufID = ?" ) )
        {
            st.setInt( 1, bunId );
            st.setInt( 2, bunId == ticketId ? 1 : 0 );
            st.setInt( 3, ticketId );
            st.executeUpdate();
        }
    }

    private static void writeLinks( Connection con, int ticketId, @Nullable Set<?> links ) throws SQLException
    {
        try( PreparedStatement st = con.prepareStatement( "DELETE FROM tblFreeLinks WHERE FromAufID = ?" ) )
        {
            st.setInt( 1, ticketId );
            st.executeUpdate();
        }
        if( links == null )
        {
            return;
        }
        try( PreparedStatement st = con.prepareStatement( "INSERT INTO tblFreeLinks ( FromAufID, ToAufID ) VALUES ( ?, ? )" ) )
        {
            for( Object link : links )
            {
                st.setInt( 1, ticketId );
                st.setInt( 2, ( (Number)link ).intValue() );
                st.executeUpdate();
            }
        }
    }

    private static void writeJson( Connection con, String table, String idColumn, int id, String key, @Nullable Object value ) throws SQLException
    {
        try( PreparedStatement st = con.prepareStatement( "DELETE FROM " + table + " WHERE " + idColumn + " = ? AND FieldKey = ?" ) )
        {
            st.setInt( 1, id );
            st.setString( 2, key );
            st.executeUpdate();
        }
        if( value == null )
        {
            return;
        }
        try( PreparedStatement st = con.prepareStatement( "INSERT INTO " + table + " ( " + idColumn + ", FieldKey, FieldValue ) VALUES ( ?, ?, ? )" ) )
        {
            st.setInt( 1, id );
            st.setString( 2, key );
            st.setString( 3, FieldValueJson.toJson( value ) );
            st.executeUpdate();
        }
    }

    /**
     * Inserts a new step. The text of the first step of a ticket is kept with the ticket, so it is not given here.
     *
     * @param con the connection
     * @param reaStepId the id of the new step
     * @param attributes the attributes, among them the action, the ticket (OrgBunID) and the ticket it is filed under
     *            (BunID)
     * @param data the fields
     * @param text the text, null to keep none with the step
     * @throws SQLException if the insert fails
     */
    public void insertReaStep( Connection con, int reaStepId, MutableReaStepAttributes attributes, MutableReaStepData data, @Nullable MutableReaStepText text ) throws SQLException
    {
        Integer bunId = attributes.get( ReaStepVO.ATTRIBUTE_BUN_ID );
        try( PreparedStatement st = con.prepareStatement( "INSERT INTO tblRealisierung ( ReaID, BunID, was, ishtml ) VALUES ( ?, ?, ?, ? )" ) )
        {
            st.setInt( 1, reaStepId );
            st.setInt( 2, bunId.intValue() );
            if( text == null )
            {
                st.setNull( 3, Types.VARCHAR );
                st.setInt( 4, 0 );
            }
            else
            {
                st.setString( 3, text.getText() );
                st.setInt( 4, text.isHtml() ? 1 : 0 );
            }
            st.executeUpdate();
        }
        Map<TicketColumns.Column, Object> values = new LinkedHashMap<>();
        for( var attribute : attributes.getIncludedAttributes() )
        {
            TicketColumns.Column column = TicketColumns.STEP.get( attribute );
            if( column != null )
            {
                values.put( column, attributes.get( attribute ) );
            }
        }
        update( con, "tblRealisierung", "ReaID", reaStepId, values );
        updateReaStep( con, reaStepId, data, null );
    }

    /**
     * Writes the given fields of a step and its new text; values not given stay as they are.
     *
     * @param con the connection
     * @param reaStepId the id of the step
     * @param data the changed fields
     * @param text the new text, null to keep the text
     * @throws SQLException if the update fails
     */
    public void updateReaStep( Connection con, int reaStepId, MutableReaStepData data, @Nullable MutableReaStepText text ) throws SQLException
    {
        Map<TicketColumns.Column, Object> values = new LinkedHashMap<>();
        for( ReaStepField<Object> field : data.getIncludedFields() )
        {
            Object value = data.get( field );
            TicketColumns.Column column = TicketColumns.STEP.get( field );
            if( column != null )
            {
                values.put( column, value );
            }
            else if( (Object)field == ReaStepVO.FIELD_PROCESSING_TIME )
            {
                ProcessingTime time = (ProcessingTime)value;
                try( PreparedStatement st = con.prepareStatement( "UPDATE tblRealisierung SET StartZeit = ?, EndZeit = ? WHERE ReaID = ?" ) )
                {
                    st.setTimestamp( 1, time == null ? null : new Timestamp( time.getStart() ) );
                    st.setTimestamp( 2, time == null ? null : new Timestamp( time.getEnd() ) );
                    st.setInt( 3, reaStepId );
                    st.executeUpdate();
                }
            }
            else if( (Object)field != ReaStepVO.FIELD_ACTION_LABEL )
            {
                writeJson( con, "tblReaStepFields", "ReaID", reaStepId, field.getKey(), value );
            }
        }
        update( con, "tblRealisierung", "ReaID", reaStepId, values );
        if( text != null )
        {
            // the text of the first step of a ticket is kept with the ticket
            try( PreparedStatement st = con.prepareStatement( "UPDATE tblAuftraege SET Auftrag = ?, ishtml = ? WHERE AnfReaID = ?" ) )
            {
                st.setString( 1, text.getText() );
                st.setInt( 2, text.isHtml() ? 1 : 0 );
                st.setInt( 3, reaStepId );
                if( st.executeUpdate() > 0 )
                {
                    return;
                }
            }
            try( PreparedStatement st = con.prepareStatement( "UPDATE tblRealisierung SET was = ?, ishtml = ? WHERE ReaID = ?" ) )
            {
                st.setString( 1, text.getText() );
                st.setInt( 2, text.isHtml() ? 1 : 0 );
                st.setInt( 3, reaStepId );
                st.executeUpdate();
            }
        }
    }

    /**
     * Removes the references to a user from tickets and steps.
     *
     * @param con the connection
     * @param userID the numeric id of the user
     * @throws SQLException if the update fails
     */
    public void removeUserReferences( Connection con, int userID ) throws SQLException
    {
        String[] sqls = { "UPDATE tblAuftraege SET UsrID = NULL WHERE UsrID = ?", "UPDATE tblBuendel SET LastEditorID = NULL WHERE LastEditorID = ?",
                          "UPDATE tblBuendel SET LastChangedByID = NULL WHERE LastChangedByID = ?", "UPDATE tblRealisierung SET UserID = NULL WHERE UserID = ?" };
        for( String sql : sqls )
        {
            try( PreparedStatement st = con.prepareStatement( sql ) )
            {
                st.setInt( 1, userID );
                st.executeUpdate();
            }
        }
    }
}
